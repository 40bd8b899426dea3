/*
 * Contract for hardware I/O objects that are registered, polled by check(), and unregistered.
 */
package com.zallanex.smgl;

import android.app.Activity;

public interface SmglIoInterface {
    boolean register(Activity activity);
    void unregister(Activity activity);
    void check();
    String getName();
}
