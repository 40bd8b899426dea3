package com.google.android.ump;

import android.app.Activity;

/** Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no network, no form shown. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
