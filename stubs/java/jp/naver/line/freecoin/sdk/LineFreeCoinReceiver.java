// Stand-in for the LINE free coin install referrer receiver (jp.naver.line.freecoin.sdk.LineFreeCoinReceiver):
// it logs the referrer it is given under the tag "LineTracker".
package jp.naver.line.freecoin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LineFreeCoinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LineTracker", "referrer " + intent.getStringExtra("referrer"));
    }
}
