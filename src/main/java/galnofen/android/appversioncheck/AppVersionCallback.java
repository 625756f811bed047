/*
 * Listener interface through which a newer app version is reported to the app.
 */
package galnofen.android.appversioncheck;

import galnofen.android.core.callback.GalnofenCallback;

public interface AppVersionCallback extends GalnofenCallback {

	public void onNewAppVersionAvailable(NewAppVersion newAppVersion);
}
