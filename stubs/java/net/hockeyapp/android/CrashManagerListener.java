// Stand-in for the HockeyApp SDK's crash manager listener: the app's answers to the crash manager.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public boolean ignoreDefaultHandler() {
        return false;
    }
}
