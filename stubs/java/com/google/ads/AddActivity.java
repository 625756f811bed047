// Stand-in for the banner-ad SDK's ad manager (com.google.ads.AddActivity): one for the screen it was
// last asked for. It lays a banner view (YiView) over that activity and has it ask for ads, shows each
// ad the Agency hands it, and hides the one the user tapped or closed. Its app id is the package name.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.google.ads.internals.AdInfo;
import com.google.ads.internals.Agency;
import com.google.ads.internals.YiView;

public class AddActivity {
    private static AddActivity instance;

    private final Context context;
    private final YiView view;
    private AdInfo ad = new AdInfo("");
    private boolean pause;

    private AddActivity(Context context) {
        this.context = context;
        Agency.getInstance(this);
        view = new YiView(context);
        if (context instanceof Activity) {
            ((Activity) context).addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The manager of the given screen (made, and asking for ads, when the screen is new); with null, the current one. */
    public static synchronized AddActivity getInstance(Context context) {
        if (instance == null || context != null && context != instance.context) {
            instance = new AddActivity(context);
            instance.view.sendRequest();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return context.getPackageName();
    }

    public void addAd(AdInfo ad) {
        this.ad = ad;
        view.show(ad);
        view.postInvalidate();
    }

    public AdInfo getAd() {
        return ad;
    }

    /** Hides the ad shown and drops it from the Agency's list. */
    public void destroyBySelf() {
        view.destroyAd();
        Agency agency = Agency.getInstance(this);
        if (!agency.getAds().isEmpty()) {
            agency.removead();
        }
    }

    public boolean getIspause() {
        return pause;
    }

    public void setIsPause(boolean pause) {
        this.pause = pause;
    }

    /** Whether the screen has gone, so no more ads are asked for. */
    public boolean getApplicationExit() {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    /** Asks for ads again: 1 for all the app's ads (Agency.processRequestAll), else one ad. */
    public void sendRequest(int type) {
        if (type == 1) {
            Agency.getInstance(this).processRequestAll(context);
        } else {
            view.sendRequest();
        }
    }
}
