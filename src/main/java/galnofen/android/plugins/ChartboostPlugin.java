/*
 * Connects a Chartboost interstitial to the takeover plugin system for the "featured" feature.
 * init reads appId and appSecret from envars, takes the shared Chartboost instance, registers the
 * inner delegate and pre-caches an interstitial. After that, the activity lifecycle hooks forward
 * to that instance. loadTakeover stores at most one pending request in the takeover reference and
 * asks Chartboost to show an ad. The delegate callbacks later settle that request by reporting
 * load, dismiss or fail to its callback and then clearing the reference; while a request is
 * pending, further requests fail at once.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(preload = true,

version = "2.1")
public class ChartboostPlugin extends BasePlugin implements ActivityLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin,
        TakeoverPlugin {
    /**
     * Maps Chartboost delegate events onto the pending TakeoverRequest. The More Apps callbacks
     * are empty or return false, so More Apps is never requested or shown.
     */
    private class ChartboostDelegateProxy implements ChartboostDelegate {

        @Override
        public void didCacheInterstitial(String location) {
            logger.d("didCacheInterstitial " + location);
        }

        @Override
        public void didCacheMoreApps() {

        }

        @Override
        public void didClickInterstitial(String location) {
            logger.d("didClickInterstitial " + location);
            // Click, close and dismiss all end the takeover the same way: re-cache the next
            // interstitial, report a dismiss with the stored event, then clear the reference so
            // loadTakeover will accept a new request. Once the reference is cleared, later events
            // do nothing until another request is stored.
            if (takeover.get() != null) {
                cache();
                takeover.get().getCallback().onTakeoverDismiss(takeover.get().getTakeoverEvent());
                takeover.set(null);
            }
        }

        @Override
        public void didClickMoreApps() {

        }

        @Override
        public void didCloseInterstitial(String location) {
            logger.d("didCloseInterstitial " + location);
            if (takeover.get() != null) {
                cache();
                takeover.get().getCallback().onTakeoverDismiss(takeover.get().getTakeoverEvent());
                takeover.set(null);
            }
        }

        @Override
        public void didCloseMoreApps() {

        }

        @Override
        public void didDismissInterstitial(String location) {
            logger.d("didDismissInterstitial " + location);
            if (takeover.get() != null) {
                cache();
                takeover.get().getCallback().onTakeoverDismiss(takeover.get().getTakeoverEvent());
                takeover.set(null);
            }
        }

        @Override
        public void didDismissMoreApps() {

        }

        @Override
        public void didFailToLoadInterstitial(String location) {
            logger.d("didFailToLoadInterstitial " + location);
            if (takeover.get() != null) {
                // The exception is attached to the event before onTakeoverFail receives it, and
                // the reference is cleared so a retry can load; unlike the dismiss paths, nothing
                // is re-cached here.
                GalnofenException exception = new GalnofenException("didFailToLoadInterstitial");
                takeover.get().getTakeoverEvent().addException(exception);
                takeover.get().getCallback().onTakeoverFail(takeover.get().getTakeoverEvent(), exception);
                takeover.set(null);
            }
        }

        @Override
        public void didFailToLoadMoreApps() {

        }

        @Override
        public void didShowInterstitial(String location) {
            logger.d("didShowInterstitial " + location);
        }

        @Override
        public void didShowMoreApps() {

        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            logger.d("shouldDisplayInterstitial " + location);
            // onTakeoverLoad runs before the display decision, and isShowBuiltInView is read from
            // the response only after that call. With no pending request, Chartboost is told not
            // to display.
            if (takeover.get() != null) {
                takeover.get().getCallback().onTakeoverLoad(takeover.get().getTakeoverEvent(), takeover.get().getTakeoverResponse());
                return takeover.get().getTakeoverResponse().isShowBuiltInView();
            }

            return false;
        }

        @Override
        public boolean shouldDisplayLoadingViewForMoreApps() {

            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps() {

            return false;
        }

        /**
         * Interstitial requests are always allowed, so the SDK may fetch ads whether or not a
         * takeover is pending.
         */
        @Override
        public boolean shouldRequestInterstitial(String location) {
            logger.d("shouldRequestInterstitial " + location);
            return true;
        }

        @Override
        public boolean shouldRequestInterstitialsInFirstSession() {
            logger.d("shouldRequestInterstitialsInFirstSession");
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps() {

            return false;
        }

    }

    private static final String KEY_APPID = "appId";
    private static final String KEY_APPSECRET = "appSecret";
    /**
     * Read by cache(), where an absent key counts as true, so caching is on unless envars set it
     * to false.
     */
    private static final String KEY_CACHE = "cache";

    private static final String KEY_EVENTTRACKING = "trackEvent";
    private static final String KEY_IAPTRACKING = "trackIap";
    private static Logger logger = new Logger(ChartboostPlugin.class);
    private String appId;
    private String appSecret;

    /**
     * Stays null until init runs; the lifecycle hooks and cache() check for null before using it.
     */
    private AtomicReference<Chartboost> chartboost = new AtomicReference<Chartboost>();
    private ChartboostDelegateProxy proxy = new ChartboostDelegateProxy();
    /**
     * Holds the single pending takeover; null means idle, and the delegate callbacks clear it when
     * the ad finishes or fails.
     */
    private AtomicReference<TakeoverRequest> takeover = new AtomicReference<TakeoverRequest>();

    /**
     * Requests a new interstitial only when none is already cached, so repeated calls after each
     * dismiss do not stack up fetches.
     */
    private void cache() {
        if (getEnvars().optBoolean(KEY_CACHE, true)) {
            if (chartboost.get() != null) {
                if (!chartboost.get().hasCachedInterstitial())
                    chartboost.get().cacheInterstitial();
            }
        }
    }

    @Override
    public void init() {
        // The null check makes init run its setup only once; later calls leave the existing
        // instance and credentials as they are.
        if (chartboost.get() == null) {
            appId = getEnvars().optString(KEY_APPID);
            appSecret = getEnvars().optString(KEY_APPSECRET);
            // optString yields "" for a missing key, so a missing or empty appId or appSecret
            // stops init before Chartboost is touched.
            if (appId.equals("") || appSecret.equals("")) {
                throw new RuntimeException("[ChartboostPlugin] Json Parse Error");
            }
            chartboost.set(Chartboost.sharedChartboost());
            // Registers against whichever activity is current at init; onCreate registers again
            // for each activity created later.
            chartboost.get().onCreate(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity(), appId, appSecret, proxy);
            cache();
        }

    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // Only "featured" can be served, and only while online. The equals call needs a non-null
        // feature, which setDefaultValues supplies.
        if (request.getFeature().equals("featured")) {
            return getGalnofenContext().isOnline();
        }
        return false;
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {
        if (request.getFeature().equals("featured")) {
            // One ad at a time: a second request while one is pending fails with "Chartboost is
            // loading ad" and leaves the pending one untouched.
            if (takeover.get() == null) {
                takeover.set(request);
                chartboost.get().showInterstitial();
            } else {
                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("Chartboost is loading ad"));
            }
        } else {
            GalnofenException ex = new GalnofenException("feature is not featured ");
            request.getTakeoverEvent().addException(ex);
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), ex);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Before init there is no instance, so lifecycle events are ignored. After init, each new
        // activity re-registers the delegate and starts a session.
        if (chartboost.get() != null) {
            chartboost.get().onCreate(activity, appId, appSecret, proxy);
            chartboost.get().startSession();
        }

    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (chartboost.get() != null) {
            chartboost.get().onDestroy(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        if (chartboost.get() != null) {
            chartboost.get().onStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        if (chartboost.get() != null) {
            chartboost.get().onStop(activity);
        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // A request without a feature becomes "featured", which lets it pass the feature checks in
        // isAvailable and loadTakeover.
        if (request.getFeature() == null) {
            request.setFeature("featured");
        }

        return request;
    }

}
