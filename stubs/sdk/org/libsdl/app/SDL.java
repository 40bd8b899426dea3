package org.libsdl.app;

import android.content.Context;

/**
 * Stand-in for SDL's Java glue (org.libsdl.app.SDL), which no registry serves: it keeps the
 * context and names the libraries it would load, loading none.
 */
public class SDL {
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void loadLibrary(String libraryName) {
        System.out.println("SDL: load library " + libraryName + " (stand-in: nothing loaded)");
    }
}
