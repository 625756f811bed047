/*
 * Exposes the Activity that these lifecycle parameters belong to.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public interface LifecycleParams {

    public Activity getActivity();

}
