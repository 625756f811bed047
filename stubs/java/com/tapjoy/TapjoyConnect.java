// Stand-in for the Tapjoy SDK (com.tapjoy.TapjoyConnect): one instance per connect request, which
// always succeeds. The points the user earned on Tapjoy's side are the static points, which a test
// sets; they can be read and spent. It hands out a display ad view of the size set, and has a
// full-screen ad ready to show (neither while a test sets noFill); the offer wall and the full-screen
// ad open as pages outside the app. Actions, video caching and the app's pause and resume are logged
// under the tag "Tapjoy". It answers on the main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.Hashtable;

public class TapjoyConnect {
    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "points";
    public static volatile boolean noFill;
    public static volatile int points;

    private static TapjoyConnect instance;

    private final Context context;
    private final String appId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String userId;
    private int videoCacheCount;
    private String displayAdSize = "320x50";

    private TapjoyConnect(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey,
            Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
        instance = new TapjoyConnect(context, appId);
        // Every connect succeeds in this stub, posted to the main thread, and the secret key and
        // flags are ignored; the Tapjoy SDK contacts its server and can report connectFail.
        instance.main.post(notifier::connectSuccess);
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void setVideoCacheCount(int count) {
        videoCacheCount = count;
    }

    public void cacheVideos() {
        Log.i(TAG, "cacheVideos " + videoCacheCount);
    }

    public void actionComplete(String actionId) {
        Log.i(TAG, "actionComplete " + actionId + " user " + userId);
    }

    public void appPause() {
        Log.i(TAG, "appPause");
    }

    public void appResume() {
        Log.i(TAG, "appResume");
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        main.post(() -> notifier.getUpdatePoints(CURRENCY, points));
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        main.post(() -> {
            if (amount > points) {
                notifier.getSpendPointsResponseFailed("Balance too low");
            } else {
                points -= amount;
                notifier.getSpendPointsResponse(CURRENCY, points);
            }
        });
    }

    /**
     * The setting is ignored in this stub, unlike Tapjoy, where enabling it makes the display ad
     * refresh on its own.
     */
    public void enableDisplayAdAutoRefresh(boolean enable) {
    }

    public void setDisplayAdSize(String size) {
        displayAdSize = size;
    }

    public void getDisplayAd(Activity activity, TapjoyDisplayAdNotifier notifier) {
        main.post(() -> {
            if (noFill) {
                notifier.getDisplayAdResponseFailed("No ad to display");
            } else {
                View ad = new View(activity);
                String[] size = displayAdSize.split("x");
                ad.setMinimumWidth(Integer.parseInt(size[0]));
                ad.setMinimumHeight(Integer.parseInt(size[1]));
                notifier.getDisplayAdResponse(ad);
            }
        });
    }

    public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
        main.post(() -> {
            if (noFill) {
                notifier.getFullScreenAdResponseFailed(1);
            } else {
                notifier.getFullScreenAdResponse();
            }
        });
    }

    public void showOffers() {
        open("offerwall");
    }

    public void showFullScreenAd() {
        open("fullscreen_ad");
    }

    private void open(String page) {
        Uri uri = Uri.parse("http://ws.tapjoy.example/" + page + "?app_id=" + appId + "&publisher_user_id=" + userId);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
