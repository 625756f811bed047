// Stand-in for the Kochava install referrer receiver (com.kochava.android.tracker.ReferralCapture):
// it logs the referrer it is given under the tag "KochavaTracker".
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralCapture extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("KochavaTracker", "referrer " + intent.getStringExtra("referrer"));
    }
}
