package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no network, no form shown. */
public class UserMessagingPlatform {
    /** Set by a test's own call only: the consent update fails with this error. */
    public static FormError sUpdateError = null;
    /** Set by a test's own call only: the consent form ends with this error. */
    public static FormError sFormError = null;
    /** Set by a test's own call only: false keeps ads from being requested after an update. */
    public static boolean sAdsAllowed = true;

    private static final ConsentInformation sConsentInformation = new ConsentInformation() {
        private boolean mUpdated = false;

        /** 0: unknown before an update, 1: not required after it, as no form is needed here. */
        @Override
        public int getConsentStatus() { return mUpdated ? 1 : 0; }

        @Override
        public boolean canRequestAds() { return mUpdated && sAdsAllowed; }

        @Override
        public boolean isConsentFormAvailable() { return false; }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            if (sUpdateError != null) {
                onFailure.onConsentInfoUpdateFailure(sUpdateError);
                return;
            }
            mUpdated = true;
            onSuccess.onConsentInfoUpdateSuccess();
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    /** No form is needed: the form shown only reports the test's error, if any, as dismissed. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        onSuccess.onConsentFormLoadSuccess((activity, listener) -> listener.onConsentFormDismissed(sFormError));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(sFormError);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
