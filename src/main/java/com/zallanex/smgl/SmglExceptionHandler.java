/*
 * Logs any uncaught exception with its full stack trace and the thread's name through the native
 * logger, then passes it to the previously installed handler, if there was one, so that handler
 * still runs.
 */
package com.zallanex.smgl;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SmglExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "SmglExceptionHandler";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public SmglExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        SmglJni.logE(TAG, "uncaught exception in thread " + thread.getName() + ": " + sw);
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
