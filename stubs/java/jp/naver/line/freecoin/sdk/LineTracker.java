// Stand-in for the LINE free coin tracker (jp.naver.line.freecoin.sdk.LineTracker): started for an
// activity, it logs the install events it sends under the tag "LineTracker". Its log switch is
// accepted and not used.
package jp.naver.line.freecoin.sdk;

import android.app.Activity;
import android.util.Log;

public class LineTracker {
    private static final String TAG = "LineTracker";
    private static LineTracker instance;

    private final String packageName;

    private LineTracker(String packageName) {
        this.packageName = packageName;
    }

    public static void showLog(boolean show) {
    }

    public static synchronized void startTracker(Activity activity) {
        instance = new LineTracker(activity.getPackageName());
        Log.i(TAG, "startTracker " + instance.packageName);
    }

    public static synchronized LineTracker getInstance() {
        return instance;
    }

    public void sendInstallEvent() {
        Log.i(TAG, "sendInstallEvent " + packageName);
    }
}
