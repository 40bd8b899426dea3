/*
 * Drives FlyingPuzzleActivity under Robolectric and checks what reaches the native engine as
 * ShadowSmglJni records it: the context, the registered GUI threads and each message sent. setUp
 * clears that record and the static ads request configuration before building a fresh activity.
 * tearDown restores the static failure switches of the UMP and interstitial doubles and the
 * default uncaught-exception handler, because they are JVM-wide and would carry into the next
 * test. Calls the engine makes from its own thread go through fromEngine, which keeps the main
 * looper running until that thread ends.
 */
package com.zallanex.smgl;

import static android.os.Looper.getMainLooper;
import static com.zallanex.smgl.ShadowSmglJni.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zallanex.flyingpuzzle.FlyingPuzzleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlyingPuzzleActivityTest {
    private ActivityController<FlyingPuzzleActivity> controller;
    private FlyingPuzzleActivity activity;

    @Before
    public void setUp() {
        // Cleared before the build so that the activity's startup messages, such as init status
        // "1", are the first ones recorded.
        ShadowSmglJni.reset();
        // Starting from an empty configuration keeps a child-directed tag set in one test out of
        // the next.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        controller = Robolectric.buildActivity(FlyingPuzzleActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        UserMessagingPlatform.sUpdateError = null;
        UserMessagingPlatform.sFormError = null;
        UserMessagingPlatform.sAdsAllowed = true;
        InterstitialAd.sLoadError = null;
        // Removes whichever default handler is left, whether a test's recorder or the one the
        // activity installs during setup.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Calls the activity as the engine does, from its own thread, while the UI thread runs. */
    static void fromEngine(Runnable call) throws InterruptedException {
        // If the call waits on work posted to the UI thread, idling the main looper lets that work
        // run. join(10) waits at most 10 ms before the loop idles again, and the final idle runs
        // anything posted just before the thread ended.
        Thread engine = new Thread(call);
        engine.start();
        while (engine.isAlive()) {
            shadowOf(getMainLooper()).idle();
            engine.join(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void startHandsTheActivityToTheEngineAndDestroyUnregistersTheGuiThread() {
        // Under Robolectric the test itself runs on the main thread, so that thread is the GUI
        // thread registered at startup.
        assertSame(activity, ShadowSmglJni.context);
        assertEquals(List.of(Thread.currentThread()), ShadowSmglJni.threads);
        assertEquals(List.of("1"), sent("setAdMobInitStatus"));
        assertEquals("libsmgl-main.so", activity.getMainSharedObject());
        // The flag is cleared by hand so that its return after pause and resume shows that
        // resuming sets full screen again.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controller.pause().resume();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        controller.pause().stop().destroy();
        assertTrue(ShadowSmglJni.threads.isEmpty());
    }

    @Test
    public void logsReachTheEngineLog() {
        SmglJni.logD("T", "d");
        SmglJni.logI("T", "i");
        SmglJni.logW("T", "w");
        SmglJni.logE("T", "e");
        SmglJni.logName("n", "m");
        SmglJni.logNameAdd("n", "more");
        List<String> log = sent("log");
        // Each level goes out as its letter, a slash, the tag, a colon and the message. Only the
        // last four entries are compared, so earlier log lines do not matter.
        assertEquals(List.of("D/T: d", "I/T: i", "W/T: w", "E/T: e"), log.subList(log.size() - 4, log.size()));
        assertEquals(List.of("n: m"), sent("logName"));
        assertEquals(List.of("n: more"), sent("logNameAdd"));
    }

    @Test
    public void shareOpensAChooserOverPlainText() throws Exception {
        fromEngine(() -> activity.shareMsgAtUiThread("Title", "Play with me"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Adds a fake activity for ACTION_VIEW in the default category with the given scheme, which
     * intent resolution finds and, once activities are checked, startActivity accepts.
     */
    private void addViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateOpensThePlayStoreElseMarketElseTheWebPage() throws Exception {
        fromEngine(() -> activity.rateAppAtUiThread("com.example.game", "unused"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", market.getDataString());
        assertNull(market.getPackage());

        shadowOf(activity.getApplication()).checkActivities(true);
        addViewer("com.example.browser", "https");
        fromEngine(() -> activity.rateAppAtUiThread("com.example.game", "unused"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the Play Store package takes market links, the explicit intent is started, and the
        // final null shows that no fallback follows it.
        addViewer("com.android.vending", "market");
        fromEngine(() -> activity.rateAppAtUiThread("com.example.game", "unused"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adsInitLoadAndShowAnInterstitial() throws Exception {
        SmglAdMob ads = activity.getAdMob();
        // Status "1" appears only once, from startup, so the second init call does not restart the
        // sequence.
        fromEngine(ads::initAdMobAtUiThread);
        fromEngine(ads::initAdMobAtUiThread);
        assertEquals(List.of("1", "2", "3", "4", "5", "5", "6", "7", "7"), sent("setAdMobInitStatus"));
        assertEquals("2", last(sent("setLoadAdStatus")));
        // Init has already loaded an interstitial; counting here lets the later slices cover only
        // what the following shows and load send.
        int shown = sent("setLoadAdStatus").size();
        fromEngine(ads::showAdAtUiThread);
        assertEquals(List.of("3", "3", "-3"), sent("setLoadAdStatus").subList(shown, shown + 3));
        fromEngine(ads::showAdAtUiThread);
        // A second show with no load in between sends nothing, so a shown ad is not shown again.
        assertEquals(shown + 3, sent("setLoadAdStatus").size());
        fromEngine(ads::loadAdAtUiThread);
        fromEngine(ads::showAdAtUiThread);
        assertEquals(List.of("1", "2", "3", "3", "-3"), sent("setLoadAdStatus").subList(shown + 3, shown + 8));
    }

    @Test
    public void childAudienceIsTakenBeforeInitAndRefusedAfter() throws Exception {
        SmglAdMob ads = activity.getAdMob();
        // Both calls run on one engine thread in this order, so the audience is set after init.
        fromEngine(() -> {
            ads.initAdMobAtUiThread();
            ads.setAdMobTargetAudienceAtUiThread(1);
        });
        // Set after init, the child audience leaves the tag unspecified; this relies on setUp
        // having emptied the configuration.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());

        SmglAdMob childAds = Robolectric.buildActivity(FlyingPuzzleActivity.class).setup().get().getAdMob();
        fromEngine(() -> {
            childAds.setAdMobTargetAudienceAtUiThread(1);
            childAds.initAdMobAtUiThread();
        });
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        // Set before init, the child audience brings both the child-directed tag and the G content
        // rating.
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    /**
     * Clears the record and builds a new activity, so the list holds only that activity's
     * statuses, its startup "1" included.
     */
    private List<String> initStatuses() throws Exception {
        ShadowSmglJni.reset();
        fromEngine(Robolectric.buildActivity(FlyingPuzzleActivity.class).setup().get().getAdMob()::initAdMobAtUiThread);
        return sent("setAdMobInitStatus");
    }

    @Test
    public void adErrorsReachTheEngine() throws Exception {
        UserMessagingPlatform.sUpdateError = new FormError(2, "offline");
        // A failed consent-info update stops the sequence at "-2". The message is "-1 100", a
        // text, the error code after "rc", the error message and then "unknown".
        assertEquals(List.of("1", "2", "3", "-2"), initStatuses());
        assertEquals("-1 100 Request UMP consent failed. rc 2. offline unknown", last(sent("setLoadAdStatusWithErrorMsg")));

        UserMessagingPlatform.sUpdateError = null;
        UserMessagingPlatform.sFormError = new FormError(3, "form broken");
        // A failing consent form stops the same way, with its own code and message.
        assertEquals(List.of("1", "2", "3", "-2"), initStatuses());
        assertEquals("-1 100 UMP consent form failed. rc 3. form broken unknown", last(sent("setLoadAdStatusWithErrorMsg")));

        UserMessagingPlatform.sFormError = null;
        UserMessagingPlatform.sAdsAllowed = false;
        // When consent does not allow ads, the sequence stops at "-3" right after "4".
        assertEquals(List.of("1", "2", "3", "4", "-3"), initStatuses());

        UserMessagingPlatform.sAdsAllowed = true;
        InterstitialAd.sLoadError = new LoadAdError(3, "no fill", "com.google.android.gms.ads");
        // A failed interstitial load does not stop init from reaching "7"; its error goes out as
        // "-1", the code, the message and the domain.
        assertEquals("7", last(initStatuses()));
        assertEquals("-1 3 no fill com.google.android.gms.ads", last(sent("setLoadAdStatusWithErrorMsg")));
    }

    @Test
    public void uncaughtExceptionsAreLoggedToTheEngineAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // The activity is built after the recorder is installed, so the recorder is the default
        // handler in place when the activity sets up its own. The exception reaching the recorder
        // shows that the activity passes exceptions on.
        Robolectric.buildActivity(FlyingPuzzleActivity.class).setup();
        RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        }, "worker");
        thread.start();
        thread.join();
        assertEquals(List.of(boom), handedOn);
        String logged = last(sent("log"));
        // The engine log line holds the tag, the thread name, the exception and its stack trace,
        // which is why a frame of this class appears in it.
        assertTrue(logged, logged.startsWith("E/SmglExceptionHandler: uncaught exception in thread worker: "
                + "java.lang.RuntimeException: boom") && logged.contains("at com.zallanex.smgl.FlyingPuzzleActivityTest"));
    }
}
