// Stand-in for the InMobi SDK's conversion tracker (com.inmobi.commons.analytics.androidsdk.IMAdTracker):
// it logs the download goal and the referrer it is given.
package com.inmobi.commons.analytics.androidsdk;

import android.content.Context;
import android.util.Log;

public final class IMAdTracker {
    private static final IMAdTracker instance = new IMAdTracker();

    private IMAdTracker() {
    }

    public static IMAdTracker getInstance() {
        return instance;
    }

    public void reportAppDownloadGoal() {
        Log.i("IMAdTracker", "download goal reported");
    }

    public void setReferrer(Context context, String referrer) {
        Log.i("IMAdTracker", "referrer for " + context.getPackageName() + ": " + referrer);
    }
}
