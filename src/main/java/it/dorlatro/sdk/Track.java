/*
 * Entry points of a reporting SDK. start stores the game id, key, application context and version
 * code in TrackConfig statics, then launches a first ReportThread. Each event or payment call
 * starts a new ReportThread carrying its own data, while setOptionalparam and setDebugMode only
 * change TrackConfig.
 */
package it.dorlatro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import it.dorlatro.sdk.compress.Payment;
import it.dorlatro.sdk.compress.ReportThread;
import it.dorlatro.sdk.compress.TrackConfig;

public class Track {
    public static final String UUID = "uuid";
    public static final String CLIENT_ID = "client_id";

    public static void start(Context context, int gameid, String key) {
        TrackConfig.gameId = gameid;
        TrackConfig.key = key;
        // The application context is kept instead of the caller's, so the static reference does
        // not hold on to an activity.
        TrackConfig.context = context.getApplicationContext();
        try {
            // If the lookup fails, versionCode keeps its previous value and the first ReportThread
            // still starts.
            TrackConfig.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new ReportThread().start();
    }

    public static void event(int eventid) {
        // Each call builds and starts its own ReportThread; nothing is shared between events.
        new ReportThread(eventid).start();
    }

    public static void event(String action) {
        new ReportThread(action).start();
    }

    /**
     * 支付事件
     */
    public static void payment(String orderid, float amount, String currency, int eventid) {
        Payment paymentInfo = new Payment(orderid, amount, currency, eventid);
        new ReportThread(paymentInfo).start();
    }

    public static void setOptionalparam(String key, String value) {
        TrackConfig.optionalParams.put(key, value);
    }

    public static void setDebugMode(boolean debug) {
        TrackConfig.debug = debug;
    }

}
