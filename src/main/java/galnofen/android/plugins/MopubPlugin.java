/*
 * Serves banner ads and interstitial takeovers through the MoPub SDK, reading ad unit ids and
 * flags from the plugin envars. Each banner request builds its own MoPubView, and a listener proxy
 * reports a load or a failure to the event's callback; on load the view is recorded under its
 * activity so onDestroy can destroy it. Takeover requests for the "featured" feature create a
 * MoPubInterstitial and are keyed by ad unit id in the takeovers map, so only one load per ad unit
 * is in flight at a time. Interstitials that report ready are held in moPubInterstitials until a
 * dismissal, a later onResume or onDestroy destroys them, and the first two also dismiss and clear
 * every pending takeover.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

/**
 * <b>Mopub</b><br/>
 *          plugin<br/>
 */
@Plugin(version = "2.2")
public class MopubPlugin extends BasePlugin implements AdPlugin, ActivityLifecycleCallback, 
    galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {

    /**
     * Request code checked in onActivityResult, where a RESULT_CANCELED answer for it is only
     * logged.
     */
    private final static int INTERSTITIAL_AD_REQUEST = 0;
    private static Logger log = new Logger(MopubPlugin.class);
    /**
     * Banner views that reported a load, grouped by the activity they were created for. onDestroy
     * removes an activity's list and destroys each view in it. Views whose load failed are not
     * added here.
     */
    private HashMap<Activity, ArrayList<MoPubView>> moPubViewMap = new HashMap<Activity, ArrayList<MoPubView>>();
    /** takeover adId / TakeoverRequest **/
    private AtomicReference<HashMap<String, TakeoverRequest>> takeovers = new AtomicReference<HashMap<String, TakeoverRequest>>(new HashMap<String, TakeoverRequest>());
    /**
     * Interstitials that reported ready. The AtomicReference is never replaced; only the list
     * inside it is changed and cleared.
     */
    private AtomicReference<ArrayList<MoPubInterstitial>> moPubInterstitials = new AtomicReference<ArrayList<MoPubInterstitial>>(new ArrayList<MoPubInterstitial>());

    /**
     * get banner adUnitId with BannerSize.
     * 
     * @param size
     * @return adUnitId
     */
    private String getBannerAdUnitId(BannerSize size) {
        // Looks up BannerSize.toString() in the "bannerAds" envars object. loadAd treats a null or
        // empty result as missing configuration.
        String bannerAdUnitId = new Mappings.AdIdMappings(this.getEnvars().optJSONObject("bannerAds")).map(size.toString());
        log.d("[mopubplugin]getBannerAdUnitId():" + bannerAdUnitId);
        return bannerAdUnitId;
    }

    /**
     * get institial adId.
     */
    private String getInstitialAdUnitId() {
        // Reads the string at the envars path interstitialAds.adUnitId; loadTakeover compares the
        // result only against null.
        String institialAdUnitId = JsonHelper.traverse(this.getEnvars(), "interstitialAds", "adUnitId").asString();
        log.d("[mopubplugin]getInstitialAdUnitId():" + institialAdUnitId);
        return institialAdUnitId;
    }

    /**
     * Called on onResume() and when the interstitial is dismissed.
     */
    private void onMoPubInterstitialDismiss() {
        // Runs on an onResume once an interstitial was ready, as well as on dismissal. Every
        // pending takeover gets a dismiss callback. Clearing the map lets the same ad units be
        // requested again.
        if (this.takeovers.get().size() > 0) {
            // Each pending request is told of the dismissal through its own callback and takeover
            // event, whichever ad unit it was loading.
            for (TakeoverRequest tr : this.takeovers.get().values()) {
                tr.getCallback().onTakeoverDismiss(tr.getTakeoverEvent());
            }
            // Cleared after the loop, so the map is not changed while its values are being
            // iterated.
            this.takeovers.get().clear();
        }
        // Destroyed interstitials are removed from the list so the next resume or dismissal does
        // not destroy them again.
        if (this.moPubInterstitials.get().size() > 0) {
            for (MoPubInterstitial moPubInterstitial : this.moPubInterstitials.get()) {
                moPubInterstitial.destroy();
            }
            this.moPubInterstitials.get().clear();
        }
    }

    /**
     * do nothing currently.
     */
    public void init() {}

    /**
     * internet reachabilities.
     */
    public boolean isAvailable(BannerAdEvent event) {
        // Banner availability depends only on connectivity; the event's size and activity are not
        // checked.
        return this.getGalnofenContext().isOnline();
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin#isAvailable(galnofen.android.
     * takeover.impl.TakeoverRequest)
     */
    public boolean isAvailable(TakeoverRequest request) {
        // The feature must be non-null here because equals is called on it; setDefaultValues fills
        // in "featured" when a request has none. Any other feature is reported as unavailable.
        if (request.getFeature().equals("featured")) {
            return this.getGalnofenContext().isOnline();
        } else {
            return false;
        }
    }

    /**
     * load banner ads.
     */
    public void loadAd(final BannerAdEvent bannerAdEvent) {
        // create moPubView instance
        MoPubView moPubView = new MoPubView(bannerAdEvent.getActivity());

        // get the ad unit id for the banner size
        String moPubAdUnitId = getBannerAdUnitId(bannerAdEvent.getBannerSize());

        // A BannerSize with no entry under bannerAds gives null here, and an entry holding an
        // empty string is rejected the same way.
        if (moPubAdUnitId == null || moPubAdUnitId.equals("")) {
            // The failure is reported synchronously, before loadAd returns, and the unused view is
            // simply dropped.
            GalnofenException exception = new GalnofenException("[MopubPlugin] Json Parsing Error");
            bannerAdEvent.addExceptions(exception);
            bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, exception);
        } else {
            // set the ad unit id
            moPubView.setAdUnitId(moPubAdUnitId);
            // set the listener
            moPubView.setBannerAdListener(new MoPubBannerDelegateProxy(bannerAdEvent));
            // automatic refresh
            moPubView.setAutorefreshEnabled(JsonHelper.traverse(this.getEnvars(), "bannerAds", "autoRefresh")
                .asBoolean(false));
            // enable debugging
            moPubView.setTesting(JsonHelper.traverse(this.getEnvars(), "debug").asBoolean(false));
            // load the ads
            moPubView.loadAd();
        }
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin#loadTakeover(galnofen.android.
     * takeover.impl.TakeoverRequest)
     */
    public void loadTakeover(final TakeoverRequest takeoverRequest) {
        // As in isAvailable, the feature must be non-null.
        final String feature = takeoverRequest.getFeature();
        if (feature.equals("featured")) {
            final String adUnitId = this.getInstitialAdUnitId();

            // A missing adUnitId fails the request at once, without creating an interstitial or
            // adding a map entry.
            if (adUnitId == null) {
                GalnofenException e = new GalnofenException("no InstitialAd adUnitId");
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            } else if (!this.takeovers.get().containsKey(adUnitId)) {

                // The interstitial is bound to the activity of the request's takeover event.
                MoPubInterstitial moPubInterstitial = new MoPubInterstitial(takeoverRequest.getTakeoverEvent().getActivity(), adUnitId);

                // The proxy keeps the request, the interstitial and the ad unit id, so its
                // callbacks can answer this request and remove this ad unit's map entry.
                moPubInterstitial.setInterstitialAdListener(new MoPubInterstitialDelegateProxy(takeoverRequest, moPubInterstitial, adUnitId));

                // enable debugging
                moPubInterstitial.setTesting(JsonHelper.traverse(this.getEnvars(), "debug").asBoolean(false));

                // start loading the interstitial
                moPubInterstitial.load();

                // add into the takeover map
                this.takeovers.get().put(adUnitId, takeoverRequest);

            } else {
                // A second request for an ad unit already in the map fails at once; it can be
                // requested again only after its entry is removed by a failed or not-ready load,
                // or cleared by a dismissal or resume.
                GalnofenException e = new GalnofenException("already loading this adUnitId");
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            }
        } else {
            // Requests with a feature other than "featured" end here with a failure callback.
            GalnofenException e = new GalnofenException("feature is not featured");
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    /**
     * interstitial ad request.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // No other request code is handled.
        switch (requestCode) {
            case INTERSTITIAL_AD_REQUEST:
                if (resultCode == Activity.RESULT_CANCELED) {
                    log.d("MoPubInterstitial No ad available");
                }
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback#onDestroy(android.app.Activity
     * )
     */
    public void onDestroy(final Activity activity) {
        // remove both drops the activity's entry and returns its list, so the views are destroyed
        // only once.
        if (this.moPubViewMap.containsKey(activity)) {
            for (MoPubView moPubView : this.moPubViewMap.remove(activity)) {
                // A view whose destroy throws is logged and skipped, so the remaining views of the
                // activity are still destroyed.
                try {
                    moPubView.destroy();
                } catch (Exception exception) {
                    log.d(exception);
                }
            }
        }

        // Every held interstitial is destroyed, whichever activity it was created for; entries in
        // the takeovers map are left in place here.
        if (this.moPubInterstitials.get().size() > 0) {
            for (MoPubInterstitial moPubInterstitial : this.moPubInterstitials.get()) {
                moPubInterstitial.destroy();
            }
            this.moPubInterstitials.get().clear();
        }
    }

    /**
     * call onMoPubInterstitialDismiss();
     */
    @Override
    public void onResume(final Activity activity) {
        // A resume after an interstitial was ready counts as a dismissal: pending takeovers are
        // dismissed and ready interstitials destroyed. A takeover still loading is left to load.
        if (this.moPubInterstitials.get().size() > 0) {
            // Skipped when no interstitial is held, so a resume while a takeover is only loading
            // does not dismiss it.
            this.onMoPubInterstitialDismiss();
        }
    }

    /**
     * moPubBannerDelegate.<br/>
     * 
     */
    private class MoPubBannerDelegateProxy implements MoPubView.BannerAdListener {
        /**
         * The event this proxy answers for; each loadAd call gets its own proxy.
         */
        private BannerAdEvent bannerAdEvent;
        /**
         * Created once per proxy, so every load callback for this view passes the same response
         * object.
         */
        private BannerAdResponse bannerAdResponse;

        /**
         * initialization.
         * 
         * @param bannerAdEvent
         */
        private MoPubBannerDelegateProxy(BannerAdEvent bannerAdEvent) {
            this.bannerAdEvent = bannerAdEvent;
            this.bannerAdResponse = new BannerAdResponse();
        }

        /**
         * Clicks are not forwarded to the banner callback.
         */
        @Override
        public void onBannerClicked(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {}

        @Override
        public void onBannerExpanded(MoPubView moPubView) {}

        /**
         * failed.
         */
        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
            // The exception is recorded on the event before onBannerAdFail is called, and the view
            // is not stored, so onDestroy does not reach it.
            GalnofenException exception = new GalnofenException("[MopubPlugun] OnAdFailed");
            this.bannerAdEvent.addExceptions(exception);
            this.bannerAdEvent.getCallback().onBannerAdFail(this.bannerAdEvent, exception);
        }

        /**
         * when ad loaded.
         * 
         */
        @Override
        public void onBannerLoaded(MoPubView moPubView) {

            // The callback is called before the view is recorded in moPubViewMap.
            this.bannerAdResponse.setBannerAdView(moPubView);
            this.bannerAdEvent.getCallback().onBannerAdLoad(this.bannerAdEvent, this.bannerAdResponse);

            // Creates the activity's list on its first loaded banner.
            if (!MopubPlugin.this.moPubViewMap.containsKey(this.bannerAdEvent.getActivity())) {
                MopubPlugin.this.moPubViewMap.put(this.bannerAdEvent.getActivity(), new ArrayList<MoPubView>());
            }

            // The contains check keeps a view that loads more than once from being stored twice,
            // so onDestroy destroys it a single time.
            if (!MopubPlugin.this.moPubViewMap.get(this.bannerAdEvent.getActivity()).contains(moPubView)) {
                MopubPlugin.this.moPubViewMap.get(this.bannerAdEvent.getActivity()).add(moPubView);
            }
        }
    }

    /**
     * mopubIntersitialDelegate.
     * 
     */
    private class MoPubInterstitialDelegateProxy implements MoPubInterstitial.InterstitialAdListener {

        /**
         * The request this interstitial answers for.
         */
        private TakeoverRequest proxyTakeoverRequest;
        private MoPubInterstitial interstitial;
        /**
         * Key of this request in the takeovers map.
         */
        private String adUnitId;

        /**
         * initialization.
         * 
         * @param takeoverRequest
         * @param interstitial
         * @param adUnitId
         */
        public MoPubInterstitialDelegateProxy(TakeoverRequest takeoverRequest, MoPubInterstitial interstitial, String adUnitId) {
            this.proxyTakeoverRequest = takeoverRequest;
            this.interstitial = interstitial;
            this.adUnitId = adUnitId;
        }

        /**
         * interstitial is clicked.
         * 
         */
        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {}

        /**
         * interstitial dismiss.
         * 
         */
        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // Dismissing any one interstitial dismisses all pending takeovers and destroys all
            // held interstitials, not just this one.
            MopubPlugin.this.onMoPubInterstitialDismiss();
        }

        /**
         * interstitial fail.
         * 
         */
        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

            // The exception is recorded on the takeover event before the failure callback runs.
            GalnofenException exception = new GalnofenException("MoPubInterstitial fail.");
            this.proxyTakeoverRequest.getTakeoverEvent().addException(exception);
            this.proxyTakeoverRequest.getCallback().onTakeoverFail(this.proxyTakeoverRequest.getTakeoverEvent(), exception);

            // Removing the entry lets the same ad unit be requested again.
            if (MopubPlugin.this.takeovers.get().containsKey(this.adUnitId)) {
                MopubPlugin.this.takeovers.get().remove(this.adUnitId);
            }

        }

        /**
         * interstitial is loaded.
         * 
         */
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Only a ready interstitial is held and shown; anything else is treated as a failed
            // load.
            if (interstitial.isReady()) {
                // Added before the callbacks, so a later onResume or dismissal finds it and
                // destroys it.
                MopubPlugin.this.moPubInterstitials.get().add(interstitial);
                // onTakeoverLoad runs before isShowBuiltInView is read, so the show decision is
                // made only after the callback returns.
                this.proxyTakeoverRequest.getCallback().onTakeoverLoad(this.proxyTakeoverRequest.getTakeoverEvent(), this.proxyTakeoverRequest.getTakeoverResponse());

                if (this.proxyTakeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                    interstitial.show();
                } else {
                    // When the built-in view is not used, the request gets a load callback
                    // followed by a fail callback, and both the interstitial and the map entry
                    // stay until the next dismissal or resume.
                    this.proxyTakeoverRequest.getCallback().onTakeoverFail(
                        this.proxyTakeoverRequest.getTakeoverEvent(),
                        new GalnofenException("Takeover is not shown"));
                }
            } else {
                // As after a failed load, the entry is removed so the same ad unit can be requested
                // again.
                GalnofenException exception = new GalnofenException("MoPubInterstitial is not ready.");
                this.proxyTakeoverRequest.getTakeoverEvent().addException(exception);
                this.proxyTakeoverRequest.getCallback().onTakeoverFail(this.proxyTakeoverRequest.getTakeoverEvent(), exception);
                MopubPlugin.this.takeovers.get().remove(this.adUnitId);
            }
        }

        /**
         * interstitial is shown.
         * 
         */
        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {}
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin#setDefaultValues(galnofen
     * .android.takeover.impl.TakeoverRequest)
     */
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // A feature already set is kept, even one loadTakeover will reject.
        if (request.getFeature() == null) {
            request.setFeature("featured");
        }
        return request;

    }

}
