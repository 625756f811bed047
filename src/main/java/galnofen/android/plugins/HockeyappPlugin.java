/*
 * Starts crash reporting at init: requires the envars appId, sets the SDK file path from the app
 * context with a "/hockeyapp" suffix, and registers a crash manager that uploads crashes
 * automatically and keeps the default crash handler.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.hockeyapp.impl.CustomCrashManager;
import galnofen.android.util.Logger;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManagerListener;

@Plugin(ensureExist = "net.hockeyapp.android.CrashManager", version = "1.1", preload = true)
@SuppressWarnings({"UnusedDeclaration"})
public class HockeyappPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin {

	private String appId;
	private Logger logger = new Logger(HockeyappPlugin.class);

	@Override
	public void init() {
			appId = getEnvars().optString("appId", null);
		if (appId == null) {
			// Without appId the plugin's init fails with this exception.
			throw new RuntimeException("Envars: appId error");
		}
		Constants.loadFromContext(getGalnofenContext().getContext());
		// Adds the suffix only when the path does not already end with it.
		if(!Constants.FILES_PATH.substring(Constants.FILES_PATH.length()-10).equalsIgnoreCase("/hockeyapp")){
			Constants.FILES_PATH += "/hockeyapp";
		}
		CustomCrashManager.register(getGalnofenContext().getContext(), "https://sdk.hockeyapp.net/", appId, new CrashManagerListener() {
			@Override
			public boolean shouldAutoUploadCrashes() {
				return true;
			}

			@Override
			public boolean ignoreDefaultHandler() {
				return false;
			}
		});
	}
}
