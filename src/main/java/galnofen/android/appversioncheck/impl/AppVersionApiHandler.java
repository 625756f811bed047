/*
 * Handles "checkAppVersion" responses by reading the app store URL and the critical flag into a
 * NewAppVersion. If an AppVersionCallback is registered, delivery is posted to the services
 * handler. Otherwise the call is cached in a BufferedProxy. Because the handler also adds itself
 * as a callback-change listener, onCallbackAdd replays cached calls to an AppVersionCallback added
 * later. Failed calls are ignored.
 */
package galnofen.android.appversioncheck.impl;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.appversioncheck.AppVersionCallback;
import galnofen.android.appversioncheck.NewAppVersion;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class AppVersionApiHandler extends BaseApiHandler implements ApiHandler, CallbackChangeCallback {

	private static final String KEY_APPSTOREURL = "appStoreUrl";
	private static final String KEY_ISCRITICAL = "critical";

	private GalnofenServices galnofenServices;
	private GalnofenContext galnofenContext;

	private static final Logger logger = new Logger(AppVersionApiHandler.class);

	/**
	 * Holds onNewAppVersionAvailable calls made while no AppVersionCallback is registered, until
	 * onCallbackAdd flushes them.
	 */
	private BufferedProxy bufferedProxy = new BufferedProxy(AppVersionCallback.class);

	public AppVersionApiHandler(GalnofenServices galnofenServices, GalnofenContext galnofenContext) {
		this.galnofenServices = galnofenServices;
		this.galnofenContext = galnofenContext;
		this.galnofenServices.getApiHandlerRegistry().registerApiHandler(this);

		// Register callback change listener; this runs during boot, before Galnofen.addCallback
		// takes callbacks.
		this.galnofenServices.getCallbackCenter().addCallback(this);
	}

	@Override
	public String getApiMethod() {
		return "checkAppVersion";
	}

	@Override
	public void handleFailure(Api api, ApiPayload payload) {
		// Do nothing.
	}

	@Override
	public void handleResponse(Api api, ApiPayload payload) {
		try {
			// Null params throw here and land in the outer catch, which only logs, so no notice is
			// made.
			JSONObject responseJSON = payload.getApiParams().getParams();
			// Missing keys give an empty URL and a non-critical update.
			String appStoreUrl = responseJSON.optString(KEY_APPSTOREURL,"");
			boolean isCritical = responseJSON.optBoolean(KEY_ISCRITICAL,false);
			
			final NewAppVersion newAppVersion = new NewAppVersion(isCritical, appStoreUrl, galnofenContext.getContext());

			// hasCallback is checked now, while the Runnable looks the callback up again when the
			// handler runs it.
			if(galnofenServices.getCallbackCenter().hasCallback(AppVersionCallback.class)) {
				galnofenServices.getHandler().post(new Runnable() {
					@Override
					public void run() {
						AppVersionCallback callback = galnofenServices.getCallbackCenter().getCallback(AppVersionCallback.class);
						callback.onNewAppVersionAvailable(newAppVersion);										
					}});
			} else {
				try {
					// The Method is looked up by reflection because cacheInvocation records a
					// method and its Serializable arguments for replay.
					Method callbackInterface = AppVersionCallback.class.getMethod("onNewAppVersionAvailable", new Class<?>[] { NewAppVersion.class});
					bufferedProxy.cacheInvocation(callbackInterface, new Serializable[] { newAppVersion });
				} catch (Exception e) {
					logger.w(e);
				}
			}
		} catch (Exception e) {
			logger.d(e);
		}

	}


	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		if(callback instanceof AppVersionCallback) {
			// Only AppVersionCallback additions trigger a flush; other callback types are ignored.
			bufferedProxy.flushToInstance(callback);
		}		
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
		// Do Nothing
	}
}
