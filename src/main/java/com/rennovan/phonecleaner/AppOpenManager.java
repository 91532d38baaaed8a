package com.rennovan.phonecleaner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.enlightment.common.SplashActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/** Loads and shows app open ads. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppOpenManager";
    /**
     * Static, so the flag is shared by every instance, not just this one.
     */
    private static boolean showingFullScreenAd = false;
    private final PhoneCleanerApplication application;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    private long loadTime = 0;

    /**
     * Constructor.
     */
    public AppOpenManager(PhoneCleanerApplication application) {
        this.application = application;
        // Activity callbacks keep currentActivity up to date; ad display depends on it being a
        // SplashActivity.
        this.application.registerActivityLifecycleCallbacks(this);
        // Every process ON_START, meaning each return to the foreground, calls onStart and so
        // showAdIfAvailable.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Request an ad.
     */
    public void loadAd() {
        // Do not load an ad if an unused one is still available.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        // Load time starts the four-hour window that isAdAvailable checks.
                        loadTime = (new Date()).getTime();
                        // Shows as soon as the ad loads, which only succeeds while a
                        // SplashActivity is current.
                        showAdIfAvailable();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        if (currentActivity != null && (currentActivity instanceof SplashActivity)) {
                            ((SplashActivity) currentActivity).stopLoading();
                            // If the load fails on the splash screen, go straight to MainActivity
                            // so the splash does not wait for an ad.
                            currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
                            currentActivity.finish();
                        }
                    }
                };
        AdRequest request = createAdRequest();
        AppOpenAd.load(
                application,
                MainActivity.AD_UNIT_ID,
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }

    /**
     * Shows the ad on the splash screen if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (showingFullScreenAd || !isAdAvailable()) {
            // With no ad to show, the splash arms its fallback timer and a load is requested. A
            // successful load calls back into this method.
            if (currentActivity != null && (currentActivity instanceof SplashActivity)) {
                ((SplashActivity) currentActivity).startTimerInsurance(MainActivity.class, false);
            }
            loadAd();
            return;
        }
        // Captured so the ad callbacks finish this splash even if currentActivity changes while
        // the ad is on screen.
        final Activity activity = currentActivity;
        // Ads are shown only over SplashActivity. Anywhere else the loaded ad is kept for a later
        // call.
        if (activity == null || !(activity instanceof SplashActivity)) {
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        showingFullScreenAd = false;
                        // appOpenAd was cleared on the line above, so isAdAvailable is false and
                        // this starts a fresh load.
                        loadAd();
                        activity.startActivity(new Intent(application, MainActivity.class));
                        activity.finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // The failed ad is dropped so that loadAd fetches a new one.
                        appOpenAd = null;
                        loadAd();
                        activity.startActivity(new Intent(application, MainActivity.class));
                        activity.finish();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        showingFullScreenAd = true;
                    }
                };
        // The callback must be set before show(), or dismissal and failure events are not
        // received.
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(currentActivity);
        ((SplashActivity) currentActivity).stopLoading();
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Each start of a SplashActivity arms its fallback timer, which goes on to MainActivity if
        // no ad appears.
        if (currentActivity != null && (currentActivity instanceof SplashActivity)) {
            DebugLog.logDebug("start timer insurance");
            ((SplashActivity) currentActivity).startTimerInsurance(MainActivity.class, false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This clears the field whichever activity is destroyed. Load results that arrive after
        // that find no activity and show nothing.
        currentActivity = null;
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean isLoadedWithin(long numHours) {
        // Worked example: 4 hours gives 4 * 3600 * 1000 = 14,400,000 ms.
        long TIMEOUT_MILLIS = numHours * 3600 * 1000;
        // loadTime starts at 0. The appOpenAd null check in isAdAvailable keeps that value from
        // counting as fresh.
        return (new Date()).getTime() - loadTime < TIMEOUT_MILLIS;
    }

    /**
     * Utility method that checks if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad counts as available only if it is loaded and less than four hours old.
        return appOpenAd != null && isLoadedWithin(4);
    }
}
