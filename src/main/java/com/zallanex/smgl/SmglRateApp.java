package com.zallanex.smgl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the Play Store app itself, when that app is there to take it.
 */
public class SmglRateApp {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * @return true if the Play Store app was started, false if it isn't there, so that the caller
     * can fall back to a plain market:// or https:// intent
     */
    static boolean openAppRating(Activity activity, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.setPackage(PLAY_STORE_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
