// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): it logs each event with its
// parameters and each session start and end under the tag "FlurryAgent". Its settings are accepted
// and not used.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Events only go to logcat in this stub; the Flurry SDK stores them and reports them to its
     * servers.
     */
    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + new TreeMap<>(parameters));
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }
}
