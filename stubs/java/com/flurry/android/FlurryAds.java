// Stand-in for the Flurry ads SDK (com.flurry.android.FlurryAds): it fetches an ad for an ad space
// (none while a test sets noFill) and keeps it ready until it is displayed. Displaying asks the
// listener first; a banner puts its view into the given group, a full-screen ad shows as a dialog
// over the activity and tells the listener when the user closes it. Without a ready ad the render
// fails. It answers on the main thread.
package com.flurry.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlurryAds {
    public static volatile boolean noFill;

    private static final Map<String, FlurryAdSize> ready = new ConcurrentHashMap<>();
    private static volatile FlurryAdListener listener;

    private FlurryAds() {
    }

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void setUserCookies(Map<String, String> cookies) {
    }

    /**
     * Ignored in this stub; in the Flurry SDK this switch makes fetches return test ads.
     */
    public static void enableTestAds(boolean enable) {
    }

    public static void initializeAds(Context context) {
    }

    public static boolean isAdReady(String adSpace) {
        return ready.containsKey(adSpace);
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup group, FlurryAdSize size) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                listener.spaceDidFailToReceiveAd(adSpace);
            } else {
                ready.put(adSpace, size);
                listener.spaceDidReceiveAd(adSpace);
            }
        });
    }

    public static void displayAd(Context context, String adSpace, ViewGroup group) {
        FlurryAdSize size = ready.remove(adSpace);
        if (size == null) {
            listener.onRenderFailed(adSpace);
            return;
        }
        FlurryAdType type = size == FlurryAdSize.FULLSCREEN ? FlurryAdType.WEB_TAKEOVER : FlurryAdType.WEB_BANNER;
        if (!listener.shouldDisplayAd(adSpace, type)) {
            return;
        }
        if (type == FlurryAdType.WEB_BANNER) {
            // The banner is an empty View in this stub, where the Flurry SDK renders the fetched
            // ad's content into the group.
            group.addView(new View(context));
        } else {
            Dialog takeover = new Dialog(context);
            takeover.setOnDismissListener(dialog -> listener.onAdClosed(adSpace));
            takeover.show();
            listener.onAdOpened(adSpace);
        }
    }
}
