package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Stand-in for SDL's activity (org.libsdl.app.SDLActivity), which no registry serves: onCreate
 * hands the activity to SDL, goes through the libraries and names the main object as SDL does,
 * and runs nothing native.
 */
public abstract class SDLActivity extends Activity {

    protected abstract String getMainSharedObject();

    protected abstract String[] getLibraries();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDL.setContext(this);
        for (String library : getLibraries()) {
            SDL.loadLibrary(library);
        }
        System.out.println("SDL: main object " + getMainSharedObject() + " (stand-in: not run)");
    }

    public static void setWindowStyle(boolean fullscreen) {
        Activity activity = (Activity) SDL.getContext();
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
