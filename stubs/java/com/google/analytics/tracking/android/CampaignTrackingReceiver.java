// Stand-in for Google Analytics v2's install referrer receiver (com.google.analytics.tracking.android.CampaignTrackingReceiver):
// it logs the campaign (the referrer) it is given under the tag "GAV2".
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub only logs the referrer; Google Analytics stores it for the hits that follow.
        Log.i("GAV2", "campaign " + intent.getStringExtra("referrer"));
    }
}
