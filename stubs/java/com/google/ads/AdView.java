// Stand-in for the legacy AdMob SDK's banner view (com.google.ads.AdView): a view of the ad's size
// that, asked to load, tells its listener on the main thread that the ad came, or that there was
// none (NO_FILL) while a test sets noFill.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    public static volatile boolean noFill;

    private AdListener listener;

    /**
     * The adUnitId is ignored in this stub; the AdMob SDK requests ads for that unit.
     */
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setMinimumWidth(size.getWidth());
        setMinimumHeight(size.getHeight());
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
            } else {
                listener.onReceiveAd(this);
            }
        });
    }
}
