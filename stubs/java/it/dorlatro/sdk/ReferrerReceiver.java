// Stand-in for the Dorlatro tracking SDK's install-referrer receiver: an INSTALL_REFERRER broadcast
// with a referrer becomes an install report to the tracking server (see compress.ReportThread).
package it.dorlatro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.dorlatro.sdk.compress.ReportThread;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && intent.getStringExtra("referrer") != null) {
            new ReportThread(intent).start();
        }
    }
}
