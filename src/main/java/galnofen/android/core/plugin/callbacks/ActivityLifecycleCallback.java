/*
 * Mirrors the Activity lifecycle one method per event, each taking the activity, so one listener
 * can serve several activities. onSaveInstanceState alone receives only the bundle, not the
 * activity.
 */
package galnofen.android.core.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Activity lifecycle calls forwarded by Galnofen on the default and system channels.
 */
public interface ActivityLifecycleCallback extends GalnofenCallback {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onDestroy(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onSaveInstanceState(Bundle outState);

    void onStart(Activity activity);

    void onStop(Activity activity);
}
