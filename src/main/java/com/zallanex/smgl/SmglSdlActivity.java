/*
 * Hosts the SDL-based SMGL app on Android: it names the native libraries SDLActivity loads, ties
 * the optional SmglExActivity helper and SmglAdMob into the activity lifecycle, and offers share
 * and rate actions the app can start. onCreate sets up crash handling, the SDL context, the
 * helper's status reported to SmglJni, GUI-thread registration and ads, in that order. Each later
 * lifecycle callback calls super first and then forwards to the helper only while mExAct is
 * non-null. onDestroy drops the helper and unregisters the GUI thread that onCreate registered.
 */
package com.zallanex.smgl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

public class SmglSdlActivity extends SDLActivity {

  private static final String TAG = "SmglSdlActivity";


  // Libraries for SMGL on Android devices
  static {
    // Runs once when the class is first initialized, before any instance exists, so code in
    // smgl-main is present before onCreate runs.
    System.loadLibrary("smgl-main");
  }


  /**
   * Read only in onCreate; protected, like mUseHandler and mUseAdMob, so a subclass can set it
   * before onCreate runs.
   */
  protected boolean mUseExAct = false;	// true if SmglExActivity is needed for special purpose


  /**
   * Handed to the SmglExActivity constructor by createSmglExActivity.
   */
  protected boolean mUseHandler = false;


  protected boolean mUseAdMob = false;


  /**
   * Returns null unless mUseAdMob was true when onCreate ran.
   */
  public SmglAdMob getAdMob() { return mAdMob; }


  /* Custom implementation for library loading */
  @Override
  protected String getMainSharedObject() {
    // Takes the last entry of getLibraries, so with the list below libs[8] is "smgl-main" and the
    // result is "libsmgl-main.so"; an empty list falls back to the same name.
    String[] libs = getLibraries();
    return libs.length > 0 ? "lib" + libs[libs.length - 1] + ".so" : "libsmgl-main.so";
  }


  /* Customize SmglExActivity */
  protected SmglExActivity createSmglExActivity() {
    // Override point, called only from onCreate when mUseExAct is true and no helper exists yet.
    return new SmglExActivity(this, mUseHandler);
  }


  private SmglExActivity mExAct = null;


  private SmglAdMob mAdMob = null;


  // Setup
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Keeps the previous default handler and gives it to SmglExceptionHandler, which becomes the
    // default for threads without their own handler.
    Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    Thread.setDefaultUncaughtExceptionHandler(new SmglExceptionHandler(previousHandler));

    setSdlContext(SDL.getContext());


    android.util.Log.i(TAG, "Init Smgl for Android"); 
    SmglJni.logI(TAG, "Init Smgl for Android"); 


    // Initialize SmglExActivity if needed
    if (mUseExAct) {

      if (mExAct == null) {

        mExAct = createSmglExActivity(); 
        SmglJni.setSmglExActivityStatus(SmglExActivity.STAT_CREATED);
      }
    } else {

      if (mExAct != null) {

        mExAct.onExDestroy(); 
        SmglJni.setSmglExActivityStatus(SmglExActivity.STAT_DESTROYED);
        mExAct = null;

      } else {
        
        SmglJni.setSmglExActivityStatus(SmglExActivity.STAT_NEVER_USED);
      }
    }
    
    // Runs for a helper created just above or one kept from earlier, and moves the reported status
    // on to STAT_INIT.
    if (mExAct != null) {

      mExAct.onExCreate(); 
      SmglJni.setSmglExActivityStatus(SmglExActivity.STAT_INIT);
    }


    // register existing thread (should be GUI) for JNI
    if (SmglJni.registerExistingThread("Act", "Register GUI thread for SmglSdlActivity") == 0) {
      SmglJni.logE(TAG, "register existing thread failed"); 
    }
      

    // init AdMob
    if (mUseAdMob) {

      SmglJni.logI(TAG, "Create SmglAdMob and init() it."); 
      mAdMob = new SmglAdMob(this);
    }
  }


  // Events
  @Override
  protected void onStart() {

    super.onStart();
    android.util.Log.i(TAG, "onStart()");
    SmglJni.logI(TAG, "onStart()");
    
    if (mExAct != null) {
    
      mExAct.onExStart(); 
    }
  }


  @Override
  protected void onRestart() {
    super.onRestart();
    if (mExAct != null) {
      mExAct.onExRestart();
    }
  }


  @Override
  protected void onResume() {
    super.onResume();

    // Applied on every resume, before the helper's own onExResume.
    setWindowStyle(true);

    if (mExAct != null) {
      mExAct.onExResume();
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    if (mExAct != null) {
      mExAct.onExPause();
    }
  }


  @Override
  protected void onStop() {
    super.onStop();
    if (mExAct != null) {
      mExAct.onExStop();
    }
  }


  @Override
  protected void onDestroy() {
    // The helper is torn down after SDLActivity's own cleanup, and its status is set to
    // STAT_DESTROYED before the reference is cleared, matching the branch in onCreate.
    super.onDestroy();
    if (mExAct != null) {

      mExAct.onExDestroy(); 
      SmglJni.setSmglExActivityStatus(SmglExActivity.STAT_DESTROYED);
      mExAct = null;
    }
    // Pairs with registerExistingThread in onCreate and runs even when no helper was used.
    SmglJni.unregisterExistingThread();
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
  }


  /* Needed by SDLActivity to enumerate and load all libraries */
  @Override
  protected String[] getLibraries() {

    // getMainSharedObject treats the last entry as the main library, so smgl-main has to stay
    // last.
    return new String[] {
      "SDL2",
      "SDL2_mixer",
      "c++_shared",
      "midi",
      "expat",
      "smglandroid",
      "smgljni",
      "smglload",
      "smgl-main"
    };
  }


  // Special intent filter
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (mExAct != null) {
      mExAct.onNewIntent(intent);
    }
  }


  // Get permission results
  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)  {
        // Results go only to the helper; without one they are dropped, and super is not called.
        if (mExAct != null) {
            mExAct.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


  /*
   * Open external share intent on the UI thread
   */
  public void shareMsgAtUiThread(final String title, final String message) {
    // Posts the work to the UI thread so this method can be called from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        shareMsg(title, message);
      }
    });
  }
  public void shareMsg(String title, String message) {
    Log.d(TAG, "share message " + message);
    // Any failure while building or starting the chooser is caught and not reported to the caller.
    try {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, title);
      intent.putExtra(Intent.EXTRA_TEXT,    message);
      startActivity(Intent.createChooser(intent, "Choose One"));
    } catch(Exception e) { 
    }
  }
    

  /*
   * Open external rate intent on the UI thread
   */
  public void rateAppAtUiThread(final String appPackageName, final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rateApp(appPackageName); // "message" is not used on Android
      }
    });
  }
  public void rateApp(String appPackageName) {
    Log.d(TAG, "rate app " + appPackageName);
    try {
      if (SmglRateApp.openAppRating(this, appPackageName)) {
        return;
      }
    } catch(Exception e) { 
      Log.d(TAG, "rate app direct with play store for " + appPackageName + " failed");
    }
    try {
      startActivity(new Intent( Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + appPackageName)));
    } catch ( android.content.ActivityNotFoundException e) {
      try {
        startActivity( new Intent( Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
      } catch(Exception e2) { 
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e2.printStackTrace(pw);
        Log.w(TAG, sw.toString());
      }
    } catch(Exception e3) { 
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e3.printStackTrace(pw);
        Log.w(TAG, sw.toString());
    }
  }


  /* Set/change context in SDL lib */
  static native void setSdlContext(Object context);


}
