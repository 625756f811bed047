/*
 * A single hook without arguments, so the listener learns only that a crash happened, not its
 * details.
 */
package galnofen.android.crashreport;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Application callback told, once, that the app crashed on an earlier run.
 */
public interface CrashReportCallback extends GalnofenCallback {
    public void onPreviousCrashDetect();
}
