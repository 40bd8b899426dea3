/*
 * Drives the ad lifecycle for one activity: user consent through the User Messaging Platform,
 * Mobile Ads SDK start-up, then loading and showing one interstitial ad. The public entry points
 * post their work to the UI thread, and initialization then moves forward through callbacks:
 * consent update, consent form, SDK init, first ad load. Each step records an init status. Every
 * status change and ad event is pushed to native code through SmglJni, which is how the native
 * side follows progress. The target audience must be set before initialization starts, and a
 * loaded ad is kept until it is dismissed or fails to show.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmglAdMob {
    private static final String TAG = "SmglAdMob";
    /**
     * Ad unit id passed to every InterstitialAd.load request.
     */
    private static final String LOAD_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    // Init status.
    private static final int INIT_NOT_AVAILABLE = 0;
    /**
     * Set by the constructor; together with INIT_NOT_AVAILABLE, the only states in which the
     * target audience may still be changed.
     */
    private static final int INIT_AVAILABLE = 1;
    private static final int INIT_STARTED = 2;
    private static final int INIT_UMP = 3;
    private static final int INIT_UMP_FINISHED = 4;
    private static final int INIT_ADMOB = 5;
    private static final int INIT_ADMOB_FINISHED = 6;
    private static final int INIT_FINISHED_READY_TO_USE = 7;
    // Init errors.
    private static final int ERROR_UNKNOWN = -1;
    /**
     * Error codes are negative, so they never clash with the progress codes above, and they share
     * the same status field.
     */
    private static final int ERROR_UMP = -2;
    private static final int ERROR_ADMOB = -3;
    // AdMob target audience
    private static final int TARGET_AUDIENCE_DEFAULT = 0;
    /**
     * Only this value changes the request configuration in initAdMob; any other value keeps the
     * SDK defaults.
     */
    private static final int TARGET_AUDIENCE_CHILDREN = 1;
    // the Android Activity.
    private Activity mActivity = null;
    // true, if MobileAds initialization was started.
    private AtomicBoolean mIsMobileAdsInitializeCalled = new AtomicBoolean(false);
    // Our ad object.
    private InterstitialAd mInterstitialAd = null;
    // target audience.
    private int mAdMobTargetAudience = TARGET_AUDIENCE_DEFAULT;
    /**
     * Fetched in initUMP and read again by the consent form listener, so it only holds a value
     * once initUMP has run.
     */
    private ConsentInformation mConsentInformation;
    // AdMob status.
    private int mAdMobInitStatus = INIT_NOT_AVAILABLE;

    /**
     * Keeps the activity for all UI-thread posting and SDK calls, and reports INIT_AVAILABLE to
     * native code at once.
     */
    public SmglAdMob(Activity activity) {
        mActivity = activity;
        setInitStatus(INIT_AVAILABLE);
    }

    /**
     * Blocks the calling thread until the runnable has run on the UI thread. The caller takes the
     * waiter's monitor before posting, and wait() releases it, so the UI thread cannot reach
     * notify() before the caller is waiting. Inside the anonymous class, this is the waiter
     * itself, so both sides lock the same object.
     */
    private void runAtUiThreadAndWait(final Runnable innerRunnable) {
        Runnable waiter = new Runnable() {
            @Override
            public void run() {
                innerRunnable.run();
                synchronized (this) {
                    notify();
                }
            }
        };
        synchronized (waiter) {
            mActivity.runOnUiThread(waiter);
            try {
                // On interrupt the caller goes on without knowing whether the inner work has run.
                waiter.wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "Can't set target audience. sync failed.");
            }
        }
    }

    /**
     * Blocking form, so the new audience is in place before the caller goes on, for example before
     * it calls initAdMobAtUiThread.
     */
    public void setAdMobTargetAudienceAtUiThread(final int targetAudience) {
        runAtUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                setAdMobTargetAudience(targetAudience);
            }
        });
    }

    // target audience.
    private void setAdMobTargetAudience(int targetAudience) {
        Log.i(TAG, "setAdMobTargetAudience() with target audience: " + targetAudience);
        // Once initAdMobAtUiThread has moved the status to INIT_STARTED or beyond, error codes
        // included, the request is logged and ignored.
        if ((mAdMobInitStatus != INIT_NOT_AVAILABLE) && (mAdMobInitStatus != INIT_AVAILABLE)) {
            Log.e(TAG, "setAdMobTargetAudience() is not allowed. initAdMob() already called.");
            return;
        }
        mAdMobTargetAudience = targetAudience;
    }

    public void initAdMobAtUiThread() {
        // This is set on the calling thread before the UI-thread work is posted, so any audience
        // change made after this call is rejected at once. A finished init keeps its status, so
        // that initAll() only reports it again.
        if (getInitStatus() != INIT_FINISHED_READY_TO_USE) {
            setInitStatus(INIT_STARTED);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAll();
            }
        });
    }

    /**
     * Runs on the UI thread. A finished init only sends INIT_FINISHED_READY_TO_USE to native code
     * again; any other state, an earlier error included, starts over from the consent step.
     */
    private void initAll() {
        if (getInitStatus() == SmglAdMob.INIT_FINISHED_READY_TO_USE) {
            setInitStatus(SmglAdMob.INIT_FINISHED_READY_TO_USE);
            return;
        }
        initUMP();
    }

    /**
     * Logs whether stored consent already allows ads, then always asks for a fresh consent update,
     * and the answer to that decides the next step.
     */
    private void initUMP() {
        setInitStatus(INIT_UMP);
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        mConsentInformation.getConsentStatus();
        if (mConsentInformation.canRequestAds()) {
            Log.i(TAG, "YES it can requests ads!");
        } else {
            Log.i(TAG, "NO, requests ads currently not allowed!");
        }
        requestConsentInfoUpdate();
    }

    private void requestConsentInfoUpdate() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // Success goes on to the consent form; failure ends init with ERROR_UMP plus the SDK's
        // error code and message.
        mConsentInformation.requestConsentInfoUpdate(mActivity, params,
                () -> {
                    Log.i(TAG, "requestConsentInfoUpdate ok: Call loadAndShowConsentFormIfRequired()");
                    loadAndShowConsentFormIfRequired();
                },
                formError -> {
                    Log.w(TAG, String.format("requestConsentInfoUpdate failed: %s: %s",
                            formError.getErrorCode(), formError.getMessage()));
                    setInitStatusWithErrorMessage(ERROR_UMP, "Request UMP consent failed. rc "
                            + formError.getErrorCode() + ". "
                            + formError.getMessage());
                }
        );
    }

    /**
     * Loads a consent form without checking whether one is required, and shows it with the same
     * dismiss listener; a load failure is only logged and leaves the status as it was.
     */
    private void loadConsentForm() {
        if (mConsentInformation.isConsentFormAvailable()) {
            Log.i(TAG, "Consent form IS available");
        } else {
            Log.i(TAG, "Consent form is NOT available");
        }
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                consentForm -> {
                    Log.i(TAG, "load consent form successful: ");
                    consentForm.show(mActivity, getOnConsentFormDismissedListener());
                },
                formError -> Log.i(TAG, "load consent form failed: " + formError.getErrorCode() + formError.getMessage()));
    }

    private void loadAndShowConsentFormIfRequired() {
        // The platform shows the form only when consent is required, and in either case the
        // listener below runs, which keeps the init chain going.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity, getOnConsentFormDismissedListener());
    }

    /**
     * Result handler for the consent form and the point where init continues.
     */
    private ConsentForm.OnConsentFormDismissedListener getOnConsentFormDismissedListener() {
        return loadAndShowError -> {
            if (loadAndShowError != null) {
                // Consent gathering failed.
                Log.w(TAG, String.format("%s: %s",
                        loadAndShowError.getErrorCode(),
                        loadAndShowError.getMessage()));
                Log.i(TAG, "consent form failed");
                setInitStatusWithErrorMessage(ERROR_UMP, "UMP consent form failed. rc "
                        + loadAndShowError.getErrorCode() + ". "
                        + loadAndShowError.getMessage());
                return;
            }
            // Consent has been gathered.
            setInitStatus(INIT_UMP_FINISHED);
            Log.i(TAG, "consent form successful");
            // Consent can be gathered and still not permit ad requests; in that case init stops
            // with ERROR_ADMOB and the SDK is never started.
            if (mConsentInformation.canRequestAds()) {
                initializeMobileAdsSdk();
            } else {
                setInitStatus(ERROR_ADMOB);
            }
        };
    }

    private void initializeMobileAdsSdk() {
        // Initialize the Google Mobile Ads SDK.
        setInitStatus(INIT_ADMOB);
        // getAndSet lets only the first caller through atomically; a later attempt, such as a
        // restart of init after an error, reports ERROR_ADMOB instead of initializing again.
        if (mIsMobileAdsInitializeCalled.getAndSet(true)) {
            // error: Init already called.
            setInitStatus(ERROR_ADMOB);
            return;
        }
        initAdMob();
    }

    /**
     * Applies the audience settings and starts the SDK; on completion the status passes through
     * INIT_ADMOB_FINISHED to INIT_FINISHED_READY_TO_USE and the first ad load begins.
     */
    public void initAdMob() {
        SmglJni.logI(TAG, "init() with MobileAds.initialize()");
        setInitStatus(INIT_ADMOB);
        // The child settings are merged into the current global request configuration, so they
        // take effect before initialize() and before any ad request.
        if (mAdMobTargetAudience == TARGET_AUDIENCE_CHILDREN) {
            SmglJni.logI(TAG, "Config AdMob for children");
            MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration()
                            .toBuilder()
                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                            .build()
            );
        }
        try {
            MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    SmglJni.logI(TAG, "LOADED");
                    setInitStatus(INIT_ADMOB_FINISHED);
                    SmglJni.setLoadAdStatus(1);
                    setInitStatus(INIT_FINISHED_READY_TO_USE);
                    load();
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "Admob Error, Init AdMob failed");
            SmglJni.logI(TAG, "Admob Error, Init AdMob failed");
            setInitStatus(ERROR_ADMOB);
            // Clearing the flag lets a later initializeMobileAdsSdk call try again after
            // initialize() threw.
            mIsMobileAdsInitializeCalled.set(false);
        }
    }

    /**
     * Posts load() to the UI thread; the native side learns the outcome only through the load
     * status codes.
     */
    void loadAdAtUiThread() {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                }
        );
    }

    /**
     * Reports 1 at the start. On success it keeps the ad in mInterstitialAd and reports 2; on
     * failure it clears any older ad and reports -1 with the SDK error code, message and domain.
     */
    public void load() {
        SmglJni.logI(TAG, "Try to load");
        SmglJni.setLoadAdStatus(1);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                mActivity,
                LOAD_AD_UNIT_ID,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        SmglJni.logI(TAG, "onAdLoaded");
                        SmglJni.setLoadAdStatus(2);
                        // Attached right after loading, so each show of this ad reports its
                        // events.
                        setFullScreenContentCallback();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        SmglJni.logI(TAG, "onAdLoaded error: code: " + loadAdError.getCode() + ", msg: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                        SmglJni.setLoadAdStatusWithErrorMsg(-1, loadAdError.getCode(), loadAdError.getMessage(), loadAdError.getDomain());
                    }
                });
    }

    /**
     * Maps full-screen events to load status codes: 3 for shown, impression and click, -3 for
     * dismissed and -2 for failed to show. The last two drop the ad, so load() must run again
     * before the next showAd() can show anything.
     */
    void setFullScreenContentCallback() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Called when fullscreen content is dismissed.
            @Override
            public void onAdDismissedFullScreenContent() {
                SmglJni.logD(TAG, "Ad dismissed fullscreen content.");
                SmglJni.setLoadAdStatus(-3);
                mInterstitialAd = null;
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                SmglJni.logD(TAG, "Ad was clicked.");
                SmglJni.setLoadAdStatus(3);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                SmglJni.logD(TAG, "Ad failed to show fullscreen content.");
                SmglJni.setLoadAdStatus(-2);
                mInterstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                SmglJni.logD(TAG, "Ad recorded an impression.");
                SmglJni.setLoadAdStatus(3);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                SmglJni.logD(TAG, "Ad showed fullscreen content.");
                SmglJni.setLoadAdStatus(3);
            }
        });
    }

    void showAdAtUiThread() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });
    }

    /**
     * Shows the ad only while one is loaded and has not been dismissed or failed; otherwise it
     * just logs, so a show request made before loading completes is dropped.
     */
    void showAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
        } else {
            SmglJni.logD(TAG, "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Picks a message for each known code, or "unknown" for any other, and hands both to
     * setInitStatusWithErrorMessage.
     */
    private void setInitStatus(int initStatus) {
        String errorMsg;
        switch (initStatus) {
            case SmglAdMob.INIT_NOT_AVAILABLE:
                errorMsg = "AdMob is not available. Can't init.";
                break;
            case SmglAdMob.INIT_AVAILABLE:
                errorMsg = "AdMob is available but not init.";
                break;
            case SmglAdMob.INIT_STARTED:
                errorMsg = "Initialization for AdMob not finished (init already started).";
                break;
            case SmglAdMob.INIT_UMP:
                errorMsg = "Initialization for AdMob not finished (init UMP).";
                break;
            case SmglAdMob.INIT_UMP_FINISHED:
                errorMsg = "Initialization for AdMob not finished (init UMP finished).";
                break;
            case SmglAdMob.INIT_ADMOB:
                errorMsg = "Initialization for AdMob not finished (init AdMob).";
                break;
            case SmglAdMob.INIT_ADMOB_FINISHED:
                errorMsg = "Initialization for AdMob not finished (init AdMob finished).";
                break;
            case SmglAdMob.INIT_FINISHED_READY_TO_USE:
                errorMsg = "AdMob initialization finished but no ad is loaded.";
                break;
            case SmglAdMob.ERROR_UNKNOWN:
                errorMsg = "Init AdMob framework failed. Maybe no network connection.";
                break;
            case SmglAdMob.ERROR_UMP:
                errorMsg = "Init UMP for AdMob failed. Maybe no network connection.";
                break;
            case SmglAdMob.ERROR_ADMOB:
                errorMsg = "Init AdMob failed. Maybe no network connection.";
                break;
            default:
                errorMsg = "unknown";
                break;

        }
        setInitStatusWithErrorMessage(initStatus, errorMsg);
    }

    /**
     * The single place where the status changes. Besides the init status, it pushes load status -1
     * with code 100 and the message, so each init step overwrites the load status native code
     * sees.
     */
    private void setInitStatusWithErrorMessage(int initStatus, String errorMsg) {
        mAdMobInitStatus = initStatus;
        SmglJni.setAdMobInitStatus(mAdMobInitStatus);
        // no domain when initializing a status.
        SmglJni.setLoadAdStatusWithErrorMsg(-1, 100, errorMsg, "unknown");
    }

    private int getInitStatus() {
        return mAdMobInitStatus;
    }
}
