/*
 * Bridges the Tapjoy SDK into the plugin framework for app-event reporting, banner ads,
 * full-screen and offer-wall takeovers, and collecting earned points as product messages. init
 * starts the connection. connectSuccess then sets isTapjoyConnect, caches videos and starts a
 * points check. Pause/resume forwarding and both isAvailable methods read that flag. Points are
 * collected through a chain of SDK callbacks on TapjoyPointsDelegateProxy, and checkingPoints
 * keeps only one chain in flight. Shown takeovers wait in takeoverRequests until the next
 * onResume, which reports them as dismissed.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

@Plugin(ensureExist = { "com.tapjoy.TapjoyConnect" }, version = "2.0", preload=true)
public class TapjoyPlugin extends BasePlugin implements TapjoyConnectNotifier, AppEventCallback, AdPlugin,
		ActivityLifecycleCallback, MessagesPlugin, galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {
	// Envars keys for the video cache size: a "video" object holding "cacheCount", or a top-level
	// "videoCount" that is read only when "video" is absent.
	private static final String KEY_VIDEO = "video";
	private static final String KEY_VIDEO_CACHECOUNT = "cacheCount";
	private static final String KEY_VIDEO_COUNT = "videoCount";

	private static Logger log = new Logger(TapjoyPlugin.class);

	private boolean ignoreMessage = false;
	// True while a points check is in flight; checkMessages returns early while it is set, and the
	// points proxy clears it when a chain ends or fails.
	private boolean checkingPoints = false;

	// Takeovers that were shown and are waiting for the user to return; onResume reports each as
	// dismissed and then empties the list.
	private ArrayList<TakeoverRequest> takeoverRequests = new ArrayList<TakeoverRequest>(); 

	@Override
	public void init() {
		// Both credentials are required: optString gives an empty string for a missing key, so
		// either one being absent aborts initialization with a RuntimeException.
		String appId = getEnvars().optString("appId");
		String appSecret = getEnvars().optString("appSecret");

		if (appId.equals("") || appSecret.equals(""))
			throw new RuntimeException("[TapjoyPlugin]Parse Envars Error");

		TapjoyLog.enableLogging(getEnvars().optBoolean("debug", false));
		// The plugin itself is the connect notifier, so connectSuccess or connectFail reports the
		// outcome later.
		TapjoyConnect.requestTapjoyConnect(getGalnofenContext().getContext(),
				appId, appSecret, null, this);
		// Tapjoy identifies the user by the Galnofen install id, so points are tied to the install
		// rather than to an account.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(getGalnofenContext().getDeviceId().getInstallId());
	};

	private void enableVideo() {
		// Enables the Video Ad feature
		if (isTapjoyConnect.get()) {
			int videoCount = 0;
			// Example: envars {"video":{"cacheCount":3}} gives 3 and any "videoCount" is ignored;
			// with no "video" key, {"videoCount":2} gives 2. A count of 0 or less skips caching
			// entirely.
			if (getEnvars().has(KEY_VIDEO)) {
				videoCount = getEnvars().optJSONObject(KEY_VIDEO).optInt(KEY_VIDEO_CACHECOUNT, 0);
			} else {
				videoCount = getEnvars().optInt(KEY_VIDEO_COUNT, 0);
			}
			if (videoCount > 0) {
				TapjoyConnect.getTapjoyConnectInstance().setVideoCacheCount(videoCount);
				// Cache videos
				TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
			}
		}
	}

	private String getPpaCodes(String key) {
		// Looks up the event id in the "ppa" envars object through Mappings; a null result means
		// there is no mapping for it.
		return new Mappings(getEnvars().optJSONObject("ppa")).map(key);
	}

	@Override
	public void onEvent(String eventId, Map<String, String> macros,
			Activity activity) {

		String ppaCodes = getPpaCodes(eventId);

		// Only events with a mapping are reported to Tapjoy as a completed action; unmapped ones
		// only produce a warning in the log.
		if (ppaCodes != null) {
			log.d("tapjoy reportEvent %s.", ppaCodes);
			TapjoyConnect.getTapjoyConnectInstance().actionComplete(ppaCodes);
		} else
			log.w("tapjoy reportEvent key: %s mapping not found.", eventId);
		
	}

	@Override
	public void onPause(Activity activity) {
		// Lifecycle calls reach the SDK only after connectSuccess, so a pause before the
		// connection is up is not forwarded.
		super.onPause(activity);
		if (isTapjoyConnect.get())
			TapjoyConnect.getTapjoyConnectInstance().appPause();
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		if (isTapjoyConnect.get())
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		// Returning to the activity is taken as the end of any shown offer wall or full-screen ad:
		// every request added by loadTakeover or the full-screen proxy gets onTakeoverDismiss, in
		// the order added, before the list is cleared.
		if (takeoverRequests.size() != 0) {
			log.d("[ dismiss detection ] should dismiss");
			for (int i = 0; i<takeoverRequests.size(); i++) {
				takeoverRequests.get(i).getCallback()
				.onTakeoverDismiss(takeoverRequests.get(i).getTakeoverEvent());
			}
			takeoverRequests.clear();
		} else {
			log.d("[ dismiss detection ] no takeoverRequest");
		}
		// Each resume also starts a points check, so points earned while the user was away are
		// collected.
		checkMessages();
	}

	public void startSession(Context context) {
	}

	public void endSession(Context context) {
	}

	// for msgplugin *********************************************
	private AtomicBoolean isTapjoyConnect = new AtomicBoolean(false);

	@Override
	public void connectFail() {
		// Leaves the plugin unconnected, so both isAvailable methods return false and pause/resume
		// are not forwarded.
		isTapjoyConnect.set(false);
	}

	@Override
	public void connectSuccess() {
		// Set before enableVideo, which only caches videos while this flag is true.
		isTapjoyConnect.set(true);
		enableVideo();
		checkMessages();
	}

	@Override
	public void checkMessages() {
		// Skips when a check is already running, so a resume during a pending chain does not start
		// a second spend.
		if (ignoreMessage || checkingPoints)
			return;
		else {
			// Starts the chain: getTapPoints answers on the proxy's getUpdatePoints, which may
			// spend the balance, and that in turn leads to getSpendPointsResponse.
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(
					new TapjoyPointsDelegateProxy());
			checkingPoints = true;
		}
	}

	// Receives each step of one points check; a new proxy is made per check, so points starts at 0
	// for each chain.
	public class TapjoyPointsDelegateProxy implements
			TapjoyAwardPointsNotifier, TapjoyNotifier,
			TapjoySpendPointsNotifier {
		/**
		 * The amount being spent in this chain. It is recorded when the spend is requested and
		 * later used as the product quantity.
		 */
		private int points = 0;

		@Override
		public void getAwardPointsResponse(String currencyName, int points) {

		}

		@Override
		public void getAwardPointsResponseFailed(String error) {
			log.d("[TapjoyPlugin]OnMessagesFailed:" + error);
			// A failure ends the chain by clearing checkingPoints, so the next checkMessages can
			// run.
			checkingPoints = false;

		}

		@Override
		public void getSpendPointsResponse(String currencyName,
				int pointTotal) {
			// The quantity sent is the stored points value, not pointTotal from this callback.
			log.d("tapjoy point ok ... adding %d",
					points);
			// The reward product comes from envars rewards.offerwall.defaultProductId; without it,
			// the spent points produce no message.
			String productId = JsonHelper
					.traverse(getEnvars(), "rewards", "offerwall",
							"defaultProductId").asString(null);
			if (productId != null) {
				// Example: a balance of 50 was spent, so a product message for defaultProductId
				// with quantity 50 and source "tapjoy" is routed to the registered message
				// handlers.
				MessageRouter.routeMessage(
						ProductMessageFactory
								.createProductMessageJson(productId, points,
										null, "tapjoy"),
						getGalnofenServices().getMessageHandlerRegistry());
			} else {
				log.d("productId not found");

			}
			// Cleared on both branches, which ends the chain.
			checkingPoints = false;

		}

		@Override
		public void getSpendPointsResponseFailed(String error) {
			log.d("[TapjoyPlugin]OnMessagesFailed:" + error);
			checkingPoints = false;
		}

		@Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			log.d("%d tapjoy points is to be spent", pointTotal);
			// Spends the whole balance once per proxy. Example: pointTotal 50 with points 0
			// requests a spend of 50 and stores 50. A zero balance, or a repeat call after a spend
			// was requested, ends the chain instead.
			if (pointTotal > 0 && points == 0) {
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(
						pointTotal, this);
				points = pointTotal;
			} else {
				log.d("0 tapjoy point ... ignore");
				checkingPoints = false;
			}
		}

		@Override
		public void getUpdatePointsFailed(String error) {
			checkingPoints = false;
			log.d("[TapjoyPlugin]OnMessagesFailed:" + error);
		}
	}

	// for bannerAd ******************************************
	@Override
	public boolean isAvailable(BannerAdEvent event) {
		// Banners are offered only when the device is online and the SDK connection has succeeded.
		return getGalnofenContext().isOnline() && isTapjoyConnect.get();
	}

	@Override
	public void loadAd(BannerAdEvent event) {
		// Auto refresh is taken from the envars (bannerAds.autoRefresh)
		TapjoyConnect.getTapjoyConnectInstance()
				.enableDisplayAdAutoRefresh(
						JsonHelper.traverse(getEnvars(), "bannerAds",
								"autoRefresh").asBoolean(false));

		// Size720x120 asks Tapjoy for a 768x90 ad; every other banner size falls back to 320x50.
		switch (event.getBannerSize()) {
		case Size720x120:
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("768x90");
			break;
		default:
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("320x50");
			break;
		}

		// A new proxy per request keeps each banner event paired with its own response.
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(
				event.getActivity(),
				new TapjoyDisplayAdDelegateProxy(event));

	}

	// Forwards display ad results for one BannerAdEvent to that event's callback.
	public class TapjoyDisplayAdDelegateProxy implements
			TapjoyDisplayAdNotifier {
		private BannerAdEvent bannerAdEvent;
		private BannerAdResponse bannerAdResponse;

		public TapjoyDisplayAdDelegateProxy(BannerAdEvent bannerAdEvent) {
			this.bannerAdEvent = bannerAdEvent;
			this.bannerAdResponse = new BannerAdResponse();
		}

		@Override
		public void getDisplayAdResponse(View adView) {
			// Only the first view is forwarded; once the response holds a view, later responses to
			// the same proxy are ignored.
			if (bannerAdResponse.getBannerAdView() == null) {
				bannerAdResponse.setBannerAdView(adView);
				bannerAdEvent.getCallback().onBannerAdLoad(bannerAdEvent,
						bannerAdResponse);
			}
		}

		@Override
		public void getDisplayAdResponseFailed(String error) {
			// The error is recorded on the event before the failure callback, so listeners find it
			// among the event's exceptions.
			GalnofenException exception = new GalnofenException(error);
			bannerAdEvent.addExceptions(exception);
			bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, exception);
		}

	}

	// for Takover *****************************************
	private boolean shouldShowTakeover(TakeoverRequest request) {
		// The takeover response decides whether Tapjoy's own UI is shown.
		return request.getTakeoverResponse().isShowBuiltInView();
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		// Only the "featured" and "offerwall" features are served, and only while online and
		// connected.
		return (request.getFeature().equals("featured")
				|| request
						.getFeature()
						.equals("offerwall"))
				&& (getGalnofenContext().isOnline() && isTapjoyConnect.get());
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null)
			request.setFeature("featured");
		return request;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		// An offer wall is shown at once and the request is kept, so the next onResume reports its
		// dismissal.
		if (request.getFeature().equals("offerwall")) {
			// The load is reported before deciding whether to show. Without a built-in view, the
			// request then fails.
			request.getCallback().onTakeoverLoad(request.getTakeoverEvent(),
					request.getTakeoverResponse());
			if (shouldShowTakeover(request)) {
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
				takeoverRequests.add(request);
			} else
				request.getCallback().onTakeoverFail(
						request.getTakeoverEvent(), new GalnofenException("Takeover is not shown"));
		} else if (request.getFeature().equals("featured")) {
			// A featured request first fetches a full-screen ad; loading, showing and failure are
			// reported from the proxy's callbacks.
			TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(
					new TapjoyFullScreenAdDelegateProxy(request));
		} else {
			// Any other feature fails at once, and the exception is also recorded on the event.
			GalnofenException e = new GalnofenException(
					"feature is not featured or offerwall");
			request.getTakeoverEvent().addException(e);
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
		}
	}

	// Carries one takeover request through the asynchronous full-screen ad fetch.
	public class TapjoyFullScreenAdDelegateProxy implements
			TapjoyFullScreenAdNotifier {
		private TakeoverRequest proxyTakeoverRequest;
		public TapjoyFullScreenAdDelegateProxy(TakeoverRequest takeoverRequest) {
				this.proxyTakeoverRequest = takeoverRequest;
		}
		@Override
		public void getFullScreenAdResponse() {
			try {
				// Same order as the offer wall path: the load is reported first, then the request
				// is either shown and queued for dismissal or failed. An exception from these
				// calls is only logged, so the request then gets no further callback.
				proxyTakeoverRequest.getCallback().onTakeoverLoad(proxyTakeoverRequest.getTakeoverEvent(),proxyTakeoverRequest.getTakeoverResponse());
			    if (shouldShowTakeover(proxyTakeoverRequest)) {
				  TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
				  takeoverRequests.add(proxyTakeoverRequest);
			    } else {
			    	proxyTakeoverRequest.getCallback().onTakeoverFail(
					proxyTakeoverRequest.getTakeoverEvent(), new GalnofenException("Takeover is not shown"));
			    }
			} catch (Exception e) {
				log.d(e);
			}
		}
		@Override
		public void getFullScreenAdResponseFailed(int error) {
			String errorType = "";
			
			// Codes 1 to 3 get the names written here; any other code leaves errorType empty, so
			// the message ends right after the colon.
			switch (error) {
			case 1:
				errorType = "STATUS_NO_ADS_AVAILABLE";
				break;
			case 2:
				errorType = "STATUS_NETWORK_ERROR";
				break;
			case 3:
				errorType = "STATUS_SERVER_ERROR";
				break;
			default:
			    break;
			}
		
			GalnofenException e = new GalnofenException("Tapjoy No Full Screen Ad to display: " + errorType);
			
			proxyTakeoverRequest.getTakeoverEvent().addException(e);
			proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
			log.d("loadtakeover error: %s",errorType);
		}
	}
}
