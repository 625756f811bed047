// Stand-in for the Facebook SDK 3.x: the SDK's settings (install ping, logging). Stand-in only: the
// user that the stand-in's logins and dialogs meet cancels them when a test says so.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static volatile boolean userCancels;

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("FacebookSDK", "install of " + context.getPackageName() + " published for app " + applicationId);
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static synchronized void removeLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.remove(behavior);
    }

    /** Stand-in only: whether the user cancels the logins, permission requests and dialogs (off at first). */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    public static boolean userCancels() {
        return userCancels;
    }
}
