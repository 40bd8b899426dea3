package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no ads shown. */
public class InterstitialAd {
    /** Set by a test's own call only: the next loads fail with this error. */
    public static LoadAdError sLoadError = null;

    private FullScreenContentCallback mCallback;

    /** Delivers an ad, or the test's error, on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        final LoadAdError error = sLoadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** Nothing is drawn: the ad is shown, counted and dismissed at once. */
    public void show(Activity activity) {
        mCallback.onAdShowedFullScreenContent();
        mCallback.onAdImpression();
        mCallback.onAdDismissedFullScreenContent();
    }
}
