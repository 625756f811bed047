package it.dorlatro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import it.dorlatro.sdk.compress.d;
import it.dorlatro.sdk.compress.j;
import it.dorlatro.sdk.compress.k;

public class Track {
    public static final String UUID = "uuid";
    public static final String CLIENT_ID = "client_id";

    public static void start(Context context, int gameid, String key) {
        d.a_4 = gameid;
        d.a_8 = key;
        // The application context is kept, not the caller's, so no Activity is held by the static
        // field.
        d.a_5 = context.getApplicationContext();
        try {
            d.a = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new k().start();
    }

    public static void event(int eventid) {
        // Each call builds and starts its own k; nothing is shared between events.
        k task = new k(eventid);
        task.start();
    }

    public static void event(String action) {
        k task = new k(action);
        task.start();
    }

    /**
     * 支付事件
     */
    public static void payment(String orderid, float amount, String currency, int eventid) {
        j paymentInfo = new j(orderid, amount, currency, eventid);
        k task = new k(paymentInfo);
        task.start();
    }

    public static void setOptionalparam(String key, String value) {
        d.b_6.put(key, value);
    }

    public static void setDebugMode(boolean debug) {
        d.b_5 = debug;
    }

}
