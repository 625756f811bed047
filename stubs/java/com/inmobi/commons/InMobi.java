// Stand-in for the InMobi SDK's entry point (com.inmobi.commons.InMobi): it logs the start with the
// app id.
package com.inmobi.commons;

import android.content.Context;
import android.util.Log;

public final class InMobi {
    private InMobi() {
    }

    /**
     * This stub only writes a log line, unlike the InMobi SDK, which sets up its services for the
     * app id given.
     */
    public static void initialize(Context context, String appId) {
        Log.i("InMobi", "initialized for " + context.getPackageName() + " with app id " + appId);
    }
}
