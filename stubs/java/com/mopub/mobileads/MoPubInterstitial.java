// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial): it loads (none
// while a test sets noFill, NO_FILL), then shows as a dialog over its activity and tells its listener
// when the user closes it. It answers on the main thread; once destroyed it tells nothing more. Its
// testing setting is accepted and not used.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public static volatile boolean noFill;

    private final Activity activity;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
    }

    public void load() {
        // The result is posted straight to the main thread with no network request, unlike MoPub,
        // which first fetches an ad from its servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (noFill) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            } else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        Dialog interstitial = new Dialog(activity);
        interstitial.setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        interstitial.show();
        listener.onInterstitialShown(this);
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        /**
         * This stub never calls onInterstitialClicked, unlike MoPub, which calls it when the user
         * taps the interstitial.
         */
        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
