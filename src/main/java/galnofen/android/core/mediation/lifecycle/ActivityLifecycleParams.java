/*
 * Keeps the Activity passed at construction and returns it unchanged from getActivity.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public class ActivityLifecycleParams implements LifecycleParams {

    private final Activity activity;

    public ActivityLifecycleParams(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

}
