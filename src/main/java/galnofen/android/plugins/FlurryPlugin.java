/*
 * Sends app events to the Flurry analytics agent and runs Flurry banner and fullscreen ads as
 * mediated banner ads and takeovers. init reads the envars to configure the agent, registers this
 * object as the ads listener and pushes user cookies. onStart opens the session, initializes ads
 * and sets isAdReady, which is all that the availability checks look at. loadAd and loadTakeover
 * store a pending entry per ad space and then display a cached ad or fetch one. The listener
 * callbacks later reach those entries through onAdResponse, and shouldDisplayAd decides whether a
 * takeover is shown.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.MediationHelper;

import org.json.JSONObject;

/**
 * Connects Flurry analytics and ads to Galnofen banner ads, takeovers and app events. Pending
 * banner and takeover requests are both keyed by the Flurry ad space name taken from the feature
 * params.
 */
@Plugin(preload = true, version = "2.1")
public class FlurryPlugin extends BasePlugin implements FlurryAdListener, AppEventCallback, AdPlugin, ActivityLifecycleCallback,
        EnvarsLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {
    private static final Logger log = new Logger(FlurryPlugin.class);

    /**
     * Envars key that init and onStart both require; its value is passed to onStartSession.
     */
    private static final String KEY_APIKEY = "apiKey";
    /**
     * Nested envars path rewards.appCircle.extraParams, read only by setUserCookies.
     */
    private static final String KEY_REWARDS = "rewards";
    private static final String KEY_APPCIRCLE = "appCircle";
    private static final String KEY_EXTRAPARAMS = "extraParams";

    /**
     * Lets each listener callback pass its own banner and takeover handling to onAdResponse.
     */
    private interface Action<T> {
        void run(T param);
    }

    /**
     * Pending banner state for one ad space. viewGroup is a strong reference that is kept only
     * until the first display or a failure clears it, while viewGroupRef can still reach the same
     * container afterwards without keeping it from being collected.
     */
    private class FlurryBannerAd {
        public WeakReference<ViewGroup> viewGroupRef;
        public ViewGroup viewGroup;
        public BannerAdEvent bannerAdEvent;
    }

    /**
     * Keyed by ad space name, so a new loadAd for the same space replaces the older entry. Entries
     * are never removed here, only cleared by displayBannerAd and the failure handlers.
     */
    private ConcurrentHashMap<String, FlurryBannerAd> flurryBannerAds = new ConcurrentHashMap<String, FlurryBannerAd>();
    /**
     * Takeover requests by ad space. A request is removed on close, on a render or fetch failure,
     * or when shouldDisplayAd refuses it.
     */
    private ConcurrentHashMap<String, TakeoverRequest> takeovers = new ConcurrentHashMap<String, TakeoverRequest>();
    /**
     * Set to true only in onStart after ads are initialized and never set back to false, so once a
     * start has succeeded both isAvailable overloads return true.
     */
    private AtomicBoolean isAdReady = new AtomicBoolean(false);

    @Override
    public void init() {
        // A missing api key makes init throw, so the plugin cannot be set up without it.
        if (getEnvars().has(KEY_APIKEY)) {
            long continueSessionMillis = getEnvars().optLong("continueSessionMillis", 0);
            // An absent value or 0 leaves the SDK's own session timeout in place.
            if (continueSessionMillis != 0) {
                FlurryAgent.setContinueSessionMillis(continueSessionMillis);
            }

            FlurryAgent.setReportLocation(getEnvars().optBoolean("reportLocation", true));
            FlurryAgent.setCaptureUncaughtExceptions(getEnvars().optBoolean("shouldCaptureUncaughtExceptions", false));
            if (getEnvars().optBoolean("debug", false)) {
                FlurryAgent.setLogEnabled(true);
            }
            // Sends the fetch, render, display and close callbacks below to this object; the user
            // cookies are then pushed from the current envars.
            FlurryAds.setAdListener(this);
            setUserCookies();

        } else {
            throw new RuntimeException("Api key not found.");
        }
    }

    @Override
    public boolean isAvailable(BannerAdEvent bannerAdEvent) {
        // The event is ignored; availability depends only on whether onStart has run with ads
        // enabled.
        return isAdReady.get();
    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        return isAdReady.get();
    }

    @Override
    public void loadAd(final BannerAdEvent bannerAdEvent) {
        // The feature entry must contain bannerAd, and featureParams holds the ad space name. For
        // example, feature "bannerAd" with featureParams "MainBanner" stores an entry under
        // MainBanner. That entry is then either filled at once from a cached ad or answered later
        // by spaceDidReceiveAd or spaceDidFailToReceiveAd.
        Map<String, String> featureMap = MediationHelper.deserializeFeatureParams(bannerAdEvent.getFeature());
        String featureNames = featureMap.get("feature");
        if (featureNames != null && featureNames.contains("bannerAd")) {
            String adSpace = featureMap.get("featureParams");
            if (adSpace != null && adSpace.length() > 0) {
                FlurryBannerAd flurryBannerAd = new FlurryBannerAd();
                flurryBannerAd.bannerAdEvent = bannerAdEvent;
                // A new FrameLayout in the event's activity serves as the container that Flurry
                // fills and that onBannerAdLoad later reports as the banner view.
                flurryBannerAd.viewGroup = new FrameLayout(bannerAdEvent.getActivity());
                flurryBannerAd.viewGroupRef = new WeakReference<ViewGroup>(flurryBannerAd.viewGroup);
                // Stored before fetchAd so that a listener callback arriving for this space finds
                // the entry.
                flurryBannerAds.put(adSpace, flurryBannerAd);

                if (FlurryAds.isAdReady(adSpace)) {
                    displayBannerAd(flurryBannerAd, adSpace);
                } else {
                    FlurryAds.fetchAd(bannerAdEvent.getActivity(), adSpace, flurryBannerAd.viewGroup, FlurryAdSize.BANNER_TOP);
                }
            } else {
                // A missing or empty ad space fails the event at once, and nothing is stored.
                bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, new GalnofenException("no adSpace defined for event name:"+bannerAdEvent.getEvent()));
            }
        } else {
            GalnofenException e = new GalnofenException("feature is not bannerAd");
            bannerAdEvent.addExceptions(e);
            bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);
        }
    }

    private void displayBannerAd(FlurryBannerAd flurryBannerAd, String adSpace) {
        if (flurryBannerAd.viewGroup != null) {
            // While the strong container is still set, this is the first display: the ad is shown
            // in it and the container is reported through onBannerAdLoad.
            FlurryAds.displayAd(flurryBannerAd.bannerAdEvent.getActivity(), adSpace, flurryBannerAd.viewGroup);
            BannerAdResponse adRes = new BannerAdResponse();
            adRes.setBannerAdView(flurryBannerAd.viewGroup);
            flurryBannerAd.bannerAdEvent.getCallback().onBannerAdLoad(flurryBannerAd.bannerAdEvent, adRes);

            // onAdResponse checks for a non-null bannerAdEvent, so clearing these fields keeps
            // later callbacks for this space from reporting to the same event again.
            flurryBannerAd.viewGroup = null;
            flurryBannerAd.bannerAdEvent = null;
        } else if (flurryBannerAd.viewGroupRef.get() != null) {
            FlurryAds.displayAd(flurryBannerAd.bannerAdEvent.getActivity(), adSpace, flurryBannerAd.viewGroupRef.get());
        }
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {
        // Parses the feature the same way as loadAd but requires takeover. The request is stored
        // before display or fetch so that shouldDisplayAd and the close and failure callbacks can
        // find it. Each call passes a new FrameLayout that is not kept or reported.
        Map<String, String> featureMap = MediationHelper.deserializeFeatureParams(request.getFeature());
        String featureNames = featureMap.get("feature");
        if (featureNames != null && featureNames.contains("takeover")) {
            String adSpace = featureMap.get("featureParams");
            if (adSpace != null && adSpace.length() > 0) {
                takeovers.put(adSpace, request);

                if (FlurryAds.isAdReady(adSpace)) {
                    FlurryAds.displayAd(request.getTakeoverEvent().getActivity(), adSpace, new FrameLayout(request.getTakeoverEvent().getActivity()));
                } else {
                    FlurryAds.fetchAd(request.getTakeoverEvent().getActivity(), adSpace, new FrameLayout(request.getTakeoverEvent().getActivity()),
                            FlurryAdSize.FULLSCREEN);
                }
            } else {
                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("no adSpace defined for event name:"+request.getTakeoverEvent().getEvent()));
            }
        } else {
            GalnofenException e = new GalnofenException("feature is not takeover");
            request.getTakeoverEvent().addException(e);
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
        }
    }

    /**
     * Runs one listener event against both kinds of pending entry under the same space name. The
     * banner handler runs only while the entry still has its event, and the takeover handler runs
     * whenever a request is stored, so a space that holds both gets both.
     */
    private void onAdResponse(String adSpace, Action<FlurryBannerAd> onBannerAd, Action<TakeoverRequest> onTakeover) {
        FlurryBannerAd flurryBannerAd = flurryBannerAds.get(adSpace);
        if (flurryBannerAd != null && flurryBannerAd.bannerAdEvent != null) {
            onBannerAd.run(flurryBannerAd);
        }

        TakeoverRequest request = takeovers.get(adSpace);
        if (request != null) {
            onTakeover.run(request);
        }
    }

    @Override
    public void onAdClicked(String adSpace) {
    }

    /**
     * A close only affects takeovers: it reports the dismiss and drops the request. Banners take
     * no action.
     */
    @Override
    public void onAdClosed(final String adSpace) {
        onAdResponse(adSpace, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd param) {

            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest param) {
                param.getCallback().onTakeoverDismiss(param.getTakeoverEvent());
                takeovers.remove(adSpace);
            }
        });
    }

    @Override
    public void onAdOpened(String adSpace) {
    }

    @Override
    public void onApplicationExit(String adSpace) {
    }

    /**
     * Both envars callbacks end in setUserCookies by way of onEnvarsChanged.
     */
    @Override
    public void onEnvarsLoaded() {
        onEnvarsChanged();
    }

    /**
     * Builds the cookie map from device_id, set to the install id, credits taken from
     * rewards.appCircle.points when present, and each extraParams entry as a string. For example,
     * points 50 and extraParams {level: 3} give device_id, credits "50" and level "3". Because
     * extraParams entries are added last, they can overwrite device_id or credits. Any exception
     * is logged as a warning, and then no cookies are sent.
     */
    private void setUserCookies() {
        try {
            Map<String, String> userCookies = new HashMap<String, String>();
            userCookies.put("device_id", getGalnofenContext().getDeviceId().getInstallId());

            JSONObject rewards = getEnvars().optJSONObject(KEY_REWARDS);
            if (rewards != null) {
                JSONObject appCircle = rewards.optJSONObject(KEY_APPCIRCLE);
                if (appCircle != null) {
                    if (appCircle.has("points")) {
                        userCookies.put("credits", appCircle.optString("points", "0"));
                    }

                    JSONObject extraParams = appCircle.optJSONObject(KEY_EXTRAPARAMS);
                    if (extraParams != null) {
                        Iterator<String> keys = extraParams.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = extraParams.optString(key);
                            if (value != null) {
                                userCookies.put(key, value);
                            }
                        }
                    }
                }
            }
            FlurryAds.setUserCookies(userCookies);
        } catch (Exception e) {
            log.w(e);
        }
    }

    @Override
    public void onEnvarsUpdate() {
        onEnvarsLoaded();
    }

    private void onEnvarsChanged() {
        setUserCookies();
    }

    @Override
    public void onEvent(String eventType, Map<String, String> parameters, Activity activity) {
        // Forwards events only while the plugin is enabled. A null or empty map uses the logEvent
        // overload without parameters.
        if (isEnabled()) {
            if (parameters != null && !parameters.isEmpty()) {
                FlurryAgent.logEvent(eventType, parameters);
            } else {
                FlurryAgent.logEvent(eventType);
            }
        }
    }

    @Override
    public void onRenderFailed(final String adSpace) {
        // A render failure fails whichever entry is pending: the banner event gets the failure and
        // its fields are cleared, and the takeover gets the failure and is removed.
        onAdResponse(adSpace, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd flurryBannerAd) {
                flurryBannerAd.bannerAdEvent.getCallback().onBannerAdFail(flurryBannerAd.bannerAdEvent,
                        new GalnofenException("render failed"));
                flurryBannerAd.bannerAdEvent = null;
                flurryBannerAd.viewGroup = null;
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest param) {
                param.getCallback().onTakeoverFail(param.getTakeoverEvent(), new GalnofenException("render failed"));
                takeovers.remove(adSpace);
            }
        });
    }

    @Override
    public void onStart(Activity activity) {
        // Runs for every started activity. It opens the session with the api key, initializes ads,
        // refreshes cookies and marks ads ready. When the plugin is disabled or the key is absent,
        // nothing changes.
        if (isEnabled() && getEnvars().has(KEY_APIKEY)) {
            FlurryAgent.onStartSession(activity, getEnvars().optString(KEY_APIKEY));
            if (getEnvars().optBoolean("enableTestAds", false)) {
                FlurryAds.enableTestAds(true);
            }
            FlurryAds.initializeAds(activity);
            setUserCookies();
            isAdReady.set(true);
        }
    }

    @Override
    public void onStop(Activity activity) {
        // Pairs with onStart but checks only isEnabled, not the api key.
        if (isEnabled()) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void onVideoCompleted(String adSpace) {
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // Takeover defaults are left unchanged.
        return request;
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType flurryAdType) {
        // Web banners are always shown. A web or video takeover is shown only if a request is
        // stored for the space. That request first gets onTakeoverLoad, and if isShowBuiltInView
        // is false after that call, it is failed, removed and the ad is suppressed. Every other ad
        // type is refused.
        boolean display = true;
        switch (flurryAdType) {
        case WEB_BANNER:
            break;
        case WEB_TAKEOVER:
        case VIDEO_TAKEOVER:
            if (takeovers.containsKey(adSpace)) {
                TakeoverRequest request = takeovers.get(adSpace);
                request.getCallback().onTakeoverLoad(request.getTakeoverEvent(), request.getTakeoverResponse());
                if (!request.getTakeoverResponse().isShowBuiltInView()) {
                    request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("Takeover is not shown"));
                    takeovers.remove(adSpace);
                    display = false;
                }
            } else {
                return false;
            }
            break;
        default:
            display = false;
            break;
        }
        return display;
    }

    @Override
    public void spaceDidFailToReceiveAd(final String adSpace) {
        // Failure to fetch is handled like a render failure: the banner event is failed and
        // cleared, and the takeover is failed and removed.
        onAdResponse(adSpace, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd param) {
                param.bannerAdEvent.getCallback().onBannerAdFail(param.bannerAdEvent, new GalnofenException("failed to receive Ad"));

                param.bannerAdEvent = null;
                param.viewGroup = null;
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest param) {
                param.getCallback().onTakeoverFail(param.getTakeoverEvent(), new GalnofenException("failed to receive Ad"));

                takeovers.remove(adSpace);
            }
        });
    }

    @Override
    public void spaceDidReceiveAd(final String adSpace) {
        // A fetched banner goes through displayBannerAd into its stored container. A takeover is
        // displayed in a new FrameLayout and stays stored so that shouldDisplayAd and the later
        // close can still reach it.
        onAdResponse(adSpace, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd param) {
                displayBannerAd(param, adSpace);
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(final TakeoverRequest param) {
                FlurryAds.displayAd(param.getTakeoverEvent().getActivity(), adSpace, new FrameLayout(param.getTakeoverEvent().getActivity()));
            }
        });
    }
}
