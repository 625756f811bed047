// Stand-in for the InMobi SDK's metrics logger (com.inmobi.androidsdk.impl.metric.Logger): each event
// goes to the Android log (tag InMobiMetrics) instead of the metrics server.
package com.inmobi.androidsdk.impl.metric;

import android.content.Context;
import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void logEvent(Context context, EventLog event) {
        Log.i("InMobiMetrics", event.toString());
    }
}
