// Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): one shared instance, bound to the
// activity and delegate last given to onCreate. It caches an interstitial (none while a test sets
// noFill), asks the delegate before showing it, shows it as a dialog over the activity and tells the
// delegate when the user closes it. It answers on the main thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final String LOCATION = "Default";
    public static volatile boolean noFill;

    private static Chartboost shared;

    private Activity activity;
    private ChartboostDelegate delegate;
    private boolean cached;

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
        Log.i(TAG, "onCreate " + appId);
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void startSession() {
        Log.i(TAG, "startSession");
    }

    public boolean hasCachedInterstitial() {
        return cached;
    }

    /**
     * Nothing is fetched: the cache fills on the next main-thread turn unless noFill is set.
     */
    public void cacheInterstitial() {
        new Handler(Looper.getMainLooper()).post(() -> load(false));
    }

    public void showInterstitial() {
        new Handler(Looper.getMainLooper()).post(() -> load(true));
    }

    private void load(boolean show) {
        if (!cached && noFill) {
            delegate.didFailToLoadInterstitial(LOCATION);
            return;
        }
        if (!cached) {
            cached = true;
            delegate.didCacheInterstitial(LOCATION);
        }
        if (show && delegate.shouldDisplayInterstitial(LOCATION)) {
            cached = false;
            // An empty Dialog takes the place of the ad, where the SDK shows a creative it has
            // downloaded.
            Dialog interstitial = new Dialog(activity);
            interstitial.setOnDismissListener(dialog -> delegate.didDismissInterstitial(LOCATION));
            interstitial.show();
            delegate.didShowInterstitial(LOCATION);
        }
    }
}
