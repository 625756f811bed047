// Stand-in for the Dorlatro tracking SDK's report thread (it.dorlatro.sdk.compress.ReportThread):
// one report (launch, event, payment or install) sent to the tracking server as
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

public class ReportThread extends Thread {
    private static final String TAG = "DorlatroTrack";
    private final Uri.Builder report = Uri.parse("http://track.dorlatro.example/").buildUpon();

    /** The launch report. */
    public ReportThread() {
        report.appendPath("launch");
    }

    public ReportThread(int eventid) {
        report.appendPath("event").appendQueryParameter("eventid", String.valueOf(eventid));
    }

    public ReportThread(String action) {
        report.appendPath("event").appendQueryParameter("action", action);
    }

    public ReportThread(Payment payment) {
        report.appendPath("payment")
                .appendQueryParameter("orderid", payment.orderid)
                .appendQueryParameter("amount", String.valueOf(payment.amount))
                .appendQueryParameter("currency", payment.currency)
                .appendQueryParameter("eventid", String.valueOf(payment.eventid));
    }

    /** The install report of an INSTALL_REFERRER broadcast. */
    public ReportThread(Intent referral) {
        report.appendPath("install").appendQueryParameter("referrer", referral.getStringExtra("referrer"));
    }

    @Override
    public void run() {
        report.appendQueryParameter("gameid", String.valueOf(TrackConfig.gameId))
                .appendQueryParameter("key", TrackConfig.key)
                .appendQueryParameter("version", String.valueOf(TrackConfig.versionCode));
        if (TrackConfig.context != null) {
            report.appendQueryParameter("package", TrackConfig.context.getPackageName());
        }
        for (Map.Entry<String, String> param : TrackConfig.optionalParams.entrySet()) {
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
            } else if (TrackConfig.debug) {
                Log.d(TAG, url + " -> " + status + " " + answer);
            }
        } catch (IOException e) {
            Log.w(TAG, "report not sent: " + url, e);
        }
    }
}
