/*
 * Holds the push service's package and the permission its receivers must require, and checks that
 * the device and the manifest fit. Each check returns silently when all is in place and throws at
 * the first missing thing, with a message naming it.
 */
package galnofen.android.pushnotification.impl.google;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

/**
 * Checks that Google push can work for the app; each check throws when it cannot.
 */
public class Utility {
    public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    public static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    /**
     * The device must run API level 8 or later and have the push service installed.
     */
    public static void checkDevice(Context context) {
        // Example: SDK_INT 7 throws with "(instead of 7)", while 8 and above go on to the package
        // check.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
        try {
            // Only the package's existence matters: the info is discarded, and its absence becomes
            // UnsupportedOperationException.
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
        }
    }

    /**
     * The manifest must define the permission <package>.permission.C2D_MESSAGE and have a receiver,
     * open only to the push service, for the registration and message intents of the package.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        // REGISTRATION is checked before RECEIVE, so a manifest missing both is reported for
        // REGISTRATION.
        for (String action : new String[] {"com.google.android.c2dm.intent.REGISTRATION", "com.google.android.c2dm.intent.RECEIVE"}) {
            // Restricts the query to this package's receivers that declare the package name as a
            // category.
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            boolean found = false;
            for (ResolveInfo receiver : packageManager.queryBroadcastReceivers(intent, 0)) {
                // One receiver guarded by PERMISSION_SEND is enough. Receivers with another
                // permission or none are passed over, and an empty result leaves found false.
                found |= PERMISSION_SEND.equals(receiver.activityInfo.permission);
            }
            if (!found) {
                throw new IllegalStateException("No receiver allowed to receive " + action + " with permission " + PERMISSION_SEND);
            }
        }
    }
}
