// Stand-in for the HockeyApp SDK's constants (net.hockeyapp.android, not served by a registry): the
// folder crash files go to, and the app's package and version, read from the context.
package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class Constants {
    public static String FILES_PATH = null;
    public static String APP_PACKAGE = null;
    public static String APP_VERSION = null;

    /**
     * Sets only these three; HockeyApp's also records the Android version, phone model and
     * manufacturer.
     */
    public static void loadFromContext(Context context) {
        FILES_PATH = context.getFilesDir().getAbsolutePath();
        APP_PACKAGE = context.getPackageName();
        try {
            APP_VERSION = String.valueOf(context.getPackageManager().getPackageInfo(APP_PACKAGE, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION = "0";
        }
    }
}
