// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView): asked to load, it tells
// its listener on the main thread that the banner loaded, or that there was none (NO_FILL)
// while a test sets noFill. Once destroyed it tells nothing more. Its ad unit, refresh and testing
// settings are accepted and not used.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public static volatile boolean noFill;

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
    }

    /**
     * Unlike MoPub's loadAd, no ad is requested from a server; only the callback that noFill picks
     * is posted.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (noFill) {
                listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            } else {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
