// Stand-in for the Kochava tracker (com.kochava.android.tracker.Feature): it logs each event and
// each session start and end under the tag "KochavaTracker". Its debug setting is accepted and not
// used.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

public class Feature {
    private static final String TAG = "KochavaTracker";

    public Feature(Context context, String appId) {
        this(context, appId, null);
    }

    public Feature(Context context, String appId, String currency) {
        Log.i(TAG, "tracker " + appId + (currency == null ? "" : " " + currency));
    }

    public static void setErrorDebug(boolean debug) {
    }

    public void event(String name, String data) {
        Log.i(TAG, "event " + name + " " + data);
    }

    public void startSession() {
        Log.i(TAG, "startSession");
    }

    public void endSession() {
        Log.i(TAG, "endSession");
    }
}
