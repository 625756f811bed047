/*
 * Loads AdMob banners for banner ad events and sends the result to the event's callback. loadAd
 * creates a proxy that picks the ad size from the requested banner size, builds the view,
 * registers itself as the listener and starts the request. When an ad arrives the proxy puts the
 * view into a response and reports a load; a failure is wrapped in an exception carrying the error
 * code. Availability depends only on the device being online.
 */
package galnofen.android.plugins;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import galnofen.android.GalnofenException;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.util.Logger;

/**
 * Admob Support<br />
 * Envars: ["appId"]
 *
 */
@Plugin(version = "1.0")
public class AdmobPlugin extends BasePlugin implements AdPlugin, galnofen.android.core.plugin.interfaces.Plugin {

	private static Logger log = new Logger(AdmobPlugin.class);

	@Override
	public void init() {

	}


	@Override
	public boolean isAvailable(BannerAdEvent bannerAdEvent) {


		return this.getGalnofenContext().isOnline();		
	}




	@Override
	public void loadAd(BannerAdEvent bannerAdEvent) {
		// The proxy is not stored; it starts loading as soon as it is constructed.
		new AdmobAdProxy(bannerAdEvent,this.getEnvars().optString("appId"));
	}

	class AdmobAdProxy implements AdListener {

		private BannerAdEvent bannerAdEvent;
		private BannerAdResponse bannerAdResponse;
		private AdView adView;

		AdmobAdProxy(BannerAdEvent bannerAdEvent,String appId){
			this.bannerAdEvent = bannerAdEvent;
			bannerAdResponse = new BannerAdResponse();
			// Only Size720x120 maps to the leaderboard size; every other banner size gets the
			// standard banner.
			switch(bannerAdEvent.getBannerSize()){
			case Size720x120:{
				adView = new AdView(bannerAdEvent.getActivity(), AdSize.IAB_LEADERBOARD, appId);
				break;
			}

			default:{
				adView = new AdView(bannerAdEvent.getActivity(), AdSize.BANNER, appId);
				break;

			}


			}

			// The listener must be set before loadAd so that the receive and failure callbacks
			// reach this proxy.
			adView.setAdListener(this);
			adView.loadAd(new AdRequest());

		}


		@Override
		public void onDismissScreen(Ad ad) {

			bannerAdEvent.getCallback().onBannerAdDismiss(bannerAdEvent);

		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
			// The library error code becomes part of the message, and the exception is also added
			// to the event.
			GalnofenException e = new GalnofenException("Admob failed "+code.toString());
			bannerAdEvent.addExceptions(e);
			bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);

		}

		@Override
		public void onLeaveApplication(Ad ad) {

		}

		@Override
		public void onPresentScreen(Ad ad) {

		}

		@Override
		public void onReceiveAd(Ad ad) {
			// The view is handed over only after it has received an ad, so the callback gets a
			// filled banner.
			bannerAdResponse.setBannerAdView(adView);
			bannerAdEvent.getCallback().onBannerAdLoad(bannerAdEvent, bannerAdResponse);

		}


	}

}
