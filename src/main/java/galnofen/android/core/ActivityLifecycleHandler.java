/*
 * Records the current Activity and relays each lifecycle event to ActivityLifecycleCallback
 * listeners on the default and system channels. Only onCreate and onResume change the recorded
 * activity, and every other event is forwarded unchanged.
 */
package galnofen.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;

public class ActivityLifecycleHandler {

    /**
     * Starts as the context when that is an Activity, and otherwise stays null until onCreate or
     * onResume.
     */
    Activity currentActivity;
    GalnofenContext galnofenContext;
    GalnofenServices services;

    public ActivityLifecycleHandler(GalnofenServices services, GalnofenContext galnofenContext) {
        this.services = services;
        this.galnofenContext = galnofenContext;
        if (galnofenContext.getContext() instanceof Activity) {
            currentActivity = (Activity) galnofenContext.getContext();
        }
    }

    /**
     * Looked up afresh on every event rather than cached.
     */
    private ActivityLifecycleCallback getCallback() {
        return services.getCallbackCenter().getCallback(
                ActivityLifecycleCallback.class,
                services.getCallbackCenter().getChannelManager().getDefaultChannel(),
                services.getCallbackCenter().getChannelManager().getSystemChannel());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        getCallback().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Updated before the callback fires, so a listener that reads getCurrentActivity during
        // the call already sees this activity.
        currentActivity = activity;
        getCallback().onCreate(activity, savedInstanceState);
    }

    /**
     * Pause, stop and destroy leave currentActivity unchanged, so it can still name this activity
     * afterwards.
     */
    public void onDestroy(Activity activity) {
        getCallback().onDestroy(activity);
    }

    public void onPause(Activity activity) {
        getCallback().onPause(activity);
    }

    public void onRestart(Activity activity) {
        getCallback().onRestart(activity);
    }

    public void onResume(Activity activity) {
        currentActivity = activity;
        getCallback().onResume(activity);
    }

    public void onSaveInstanceState(Bundle outState) {
        getCallback().onSaveInstanceState(outState);
    }

    public void onStart(Activity activity) {
        getCallback().onStart(activity);
    }

    public void onStop(Activity activity) {
        getCallback().onStop(activity);
    }

}
