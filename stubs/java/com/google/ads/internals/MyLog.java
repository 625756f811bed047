// Stand-in for the banner-ad SDK's log (com.google.ads.internals.MyLog).
package com.google.ads.internals;

import android.util.Log;

public final class MyLog {
    private MyLog() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
