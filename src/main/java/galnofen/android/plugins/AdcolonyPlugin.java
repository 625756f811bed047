/*
 * Shows AdColony rewarded videos as takeovers for the "video" feature and ties the library to the
 * activity lifecycle. init checks that the library is on the classpath and reads the appId and
 * zoneId envars. It configures the library if an activity is already current and creates a video
 * ad for the zone. The library is configured at most once, the first time initAdcolony runs while
 * online; init, onCreate and every loadTakeover all try it. isAvailable needs the ad to report
 * ready. loadTakeover reports the load, then builds a fresh ad and plays it with a proxy that
 * sends the dismiss callback to the request.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

/**
 * Adcolony Support Envars:<br/>
 * ["appId","zoneId","skippable" (Default : false)]
 */
@Plugin(version="2.1", preload = true)
public class AdcolonyPlugin extends BasePlugin implements ActivityLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin,TakeoverPlugin {

	private static Logger log = new Logger(AdcolonyPlugin.class);

	/** AdColonyVideoAd object */
	private AdColonyVideoAd adColonyVideoAd;
	private String appid;
	private String zoneid;
	/**
	 * Set by init once appId has been read; isAvailable returns false until then.
	 */
	private boolean isAdcolonyReady = false;


	/**
	 * Reads app.appStore from the current API session JSON; any exception along the chain is
	 * logged and null is returned.
	 */
	private String getAppStoreNameFromHeader() {
		String store = null;
		try {

			store = JsonHelper.traverse(getGalnofenServices().getApiManager().getApiSessionManager().getApiSession().getSession(), "app", "appStore").asString();

		} catch (Exception e) {

			log.d(e);
		}

		return store;
	}




	/**
	 * Forwards library video callbacks to a takeover request; only the finish event reaches the
	 * request's callback, the others are logged.
	 */
	private class AdColonyVideoProxy implements AdColonyV4VCListener,AdColonyVideoListener {

		TakeoverRequest proxyTakeoverRequest;

		public AdColonyVideoProxy(TakeoverRequest proxyTakeoverRequest) {
			this.proxyTakeoverRequest = proxyTakeoverRequest;
		}

		@Override
		public void onV4VCResult(boolean success, String name, int amount) {
			// Rewards are only logged; no callback is made for them.
			log.d("success=" + success + " earned=" + amount);
		}

		@Override
		public void onAdColonyVideoFinished() {
			log.d("Video Finished");
			proxyTakeoverRequest.getCallback().onTakeoverDismiss(proxyTakeoverRequest.getTakeoverEvent());
		}

		@Override
		public void onAdColonyVideoStarted() {
			log.d("Video Started");
		}
	}
	private void initAdcolony(Activity activity) {
		if(getGalnofenContext().isOnline()){
			// Holds the appId first and the zoneId second, and is passed whole as the zone list to
			// configure.
			String[] zone_ids = new String[2];
			if (!AdColony.isConfigured()){
				zone_ids[0]= appid;
				zone_ids[1]= zoneid;

				AdColony.setDeviceID(getGalnofenContext().getDeviceId().getInstallId());


				String appInfo = "version:" + getGalnofenContext().getPackageVersionName();



				String storeName = this.getAppStoreNameFromHeader();
				// Example: version "1.2" and store "play" give "version:1.2,store:play", with
				// ",skippable" added when that envar is true.
				if(storeName!=null && storeName.length()>0){
					appInfo = appInfo +",store:"+storeName ;

				}else{
					// Configuration needs a store name, so a missing one stops initialisation with
					// an unchecked exception.
					throw new RuntimeException("Store cannot be found");
				}
				
				boolean isSkippable = this.getEnvars().optBoolean("skippable");
				if(isSkippable) appInfo = appInfo + ",skippable";
				
				AdColony.configure(activity, appInfo, zone_ids);
				// Phones are locked to portrait; tablets keep their orientation.
				if (!AdColony.isTablet()) {
					activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
				}
				
				// The listener registered here has no request, so it only serves the logging
				// reward callback.
				AdColony.addV4VCListener(new AdColonyVideoProxy(null));
			}
		}

	}


	@Override
	public void init() {

		try {
			// Passing false loads the class without running its static initialiser, so this only
			// checks that the library is present.
			Class.forName("com.jirbo.adcolony.AdColony", false, this.getClass().getClassLoader() );			
		} catch (Throwable t) {
			throw new RuntimeException("[AdcolonyPlugin] lib not found");
		}

		
		appid = this.getEnvars().optString("appId");
		// optString returns "" when the key is absent, so a missing appId is caught here.
		if(appid.equals("")){
			throw new RuntimeException("[AdcolonyPlugin]Parse Envars Error");
		}
		zoneid = this.getEnvars().optString("zoneId");
		isAdcolonyReady = true;
		
		// Each link of the chain is checked, so configuration is deferred to onCreate or
		// loadTakeover when no activity is current yet.
		if(this.getGalnofenServices()!=null){
			if(this.getGalnofenServices().getActivityLifecycleHandler()!=null){
				if(this.getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity()!=null){
					initAdcolony(this.getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
				}
			}
		}
		
		


		adColonyVideoAd = new AdColonyVideoAd(zoneid);

	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		// The checks are ordered so that adColonyVideoAd is only asked for readiness once
		// isAdcolonyReady shows init has run.
		return request.getFeature().equals("video") && getGalnofenContext().isOnline() && isAdcolonyReady && adColonyVideoAd.isReady();
	}


	@Override
	public void loadTakeover(TakeoverRequest request) {
		if (request.getFeature().equals("video")) {
			String event = request.getTakeoverEvent().getEvent();
			
			// This returns at once if the library is already configured or the device is offline.
			initAdcolony(request.getTakeoverEvent().getActivity());

			// Load is reported before the video plays, so the caller can set isShowBuiltInView on
			// the response that is checked next.
			request.getCallback().onTakeoverLoad(request.getTakeoverEvent(), request.getTakeoverResponse());
			
			if (request.getTakeoverResponse().isShowBuiltInView()) {

				if (zoneid != null) {
					// A fresh ad object is created for each request rather than reusing the one
					// from init.
					adColonyVideoAd = new AdColonyVideoAd(zoneid);
					if(adColonyVideoAd.isReady()){
						adColonyVideoAd.showV4VC(new AdColonyVideoProxy(request));
					}else{
						log.w("AdColony is not ready");
						GalnofenException e = new GalnofenException("AdColony is not ready");
						request.getTakeoverEvent().addException(e);
						request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
					}
				}
				else {

					String errorMessage = "No event " + event;
					log.w(errorMessage);
					GalnofenException e = new GalnofenException(errorMessage);
					request.getTakeoverEvent().addException(e);
					request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);

				}

			}else{
				// Unlike the other failures, this one is not added to the event's exception list.
				request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("Takeover is not shown"));
			}
		}
		else {

			GalnofenException e = new GalnofenException("feature is not video");
			request.getTakeoverEvent().addException(e);
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);

		}
	}


	@Override
	public void onCreate(Activity activity, Bundle last_state) {
		// The library is configured before the parent's handling of the new activity.
		initAdcolony(activity);
		super.onCreate(activity, last_state);
	}

	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
		AdColony.pause();
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		AdColony.resume(activity);
	}



	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if(request.getFeature() == null){
			request.setFeature("video");
		}
		return request;
	}



}
