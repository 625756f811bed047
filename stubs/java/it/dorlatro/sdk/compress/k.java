// Stand-in for the Dorlatro tracking SDK's report thread (it.dorlatro.sdk.compress.k, the name the
// tree uses): one report (launch, event, payment or install) sent to the tracking server as
// GET http://track.dorlatro.example/<kind>?gameid=&key=&version=&package=&<optional params>&<report fields>.
package it.dorlatro.sdk.compress;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class k extends Thread {
    private static final String TAG = "DorlatroTrack";
    private final Uri.Builder report = Uri.parse("http://track.dorlatro.example/").buildUpon();

    /** The launch report. */
    public k() {
        report.appendPath("launch");
    }

    public k(int eventid) {
        report.appendPath("event").appendQueryParameter("eventid", String.valueOf(eventid));
    }

    public k(String action) {
        report.appendPath("event").appendQueryParameter("action", action);
    }

    public k(j payment) {
        report.appendPath("payment")
                .appendQueryParameter("orderid", payment.orderid)
                .appendQueryParameter("amount", String.valueOf(payment.amount))
                .appendQueryParameter("currency", payment.currency)
                .appendQueryParameter("eventid", String.valueOf(payment.eventid));
    }

    /** The install report of an INSTALL_REFERRER broadcast. */
    public k(Intent referral) {
        report.appendPath("install").appendQueryParameter("referrer", referral.getStringExtra("referrer"));
    }

    @Override
    public void run() {
        report.appendQueryParameter("gameid", String.valueOf(d.a_4))
                .appendQueryParameter("key", d.a_8)
                .appendQueryParameter("version", String.valueOf(d.a));
        if (d.a_5 != null) {
            report.appendQueryParameter("package", d.a_5.getPackageName());
        }
        for (Map.Entry<String, String> param : d.b_6.entrySet()) {
            report.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = report.build().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(answer);
                in.close();
            }
            if (status >= 400) {
                Log.w(TAG, url + " -> " + status + " " + answer);
            } else if (d.b_5) {
                Log.d(TAG, url + " -> " + status + " " + answer);
            }
        } catch (IOException e) {
            Log.w(TAG, "report not sent: " + url, e);
        }
    }
}
