// Stand-in for the Facebook SDK 3.x: the SDK's settings (install ping, logging). Stand-in only: the
// user that the stand-in's logins and dialogs meet cancels them when a test says so.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
    private static volatile boolean userCancels;

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
        // Only logs, where the SDK sends the install to the Graph API.
        Log.i("FacebookSDK", "install of " + context.getPackageName() + " published for app " + applicationId);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
    }

    /** Stand-in only: whether the user cancels the logins, permission requests and dialogs (off at first). */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    public static boolean userCancels() {
        return userCancels;
    }
}
