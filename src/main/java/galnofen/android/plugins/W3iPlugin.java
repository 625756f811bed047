/*
 * Connects the advertiser and monetization SDKs to the game's takeover, app-event, message,
 * lifecycle and install-referral hooks. init starts both SDKs once, guarded by isActive, and
 * onDestroy releases them and clears the flag. Lifecycle callbacks open and close monetization
 * sessions, and each resume polls for redeemed currency, which is routed as product messages.
 * loadTakeover shows a featured-offer dialog or offer wall and queues the request in
 * TakeoverObserver. The SDK result listener later resolves the oldest queued request as dismissed
 * or failed.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nativex.advertiser.AdvertiserManager;
import com.nativex.advertiser.ReferralReceiver;
import com.nativex.monetization.ApplicationInputs;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.OnSDKResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

/**
 * Preloaded plugin that bridges the W3i/NativeX advertiser and monetization SDKs to Galnofen
 * takeovers, app events, messages and install referrals.
 */
@Plugin(version = "1.3", preload = true)
public class W3iPlugin extends BasePlugin implements TakeoverPlugin,
        AppEventCallback, ActivityLifecycleCallback, InstallReferralPlugin,
        MessagesPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private static final Logger log = new Logger(W3iPlugin.class);
    private boolean ignoreMessage = false;
    private AtomicBoolean isActive = new AtomicBoolean(false);
    private TakeoverObserver takeoverObserver = new TakeoverObserver();

    /* Helper functions */

    private int getPpaCodes(String ppakey) {
        // Reads the "ppa" object from the plugin envars and parses the string Mappings returns for
        // the key. A returned "42" becomes 42, and a value that does not parse throws
        // NumberFormatException, which onEvent handles.
        Mappings mappings = new Mappings(getEnvars().optJSONObject("ppa"));
        return Integer.parseInt(mappings.map(ppakey));
    }

    private boolean shouldShowTakeover(TakeoverRequest takeoverRequest) {
        // The takeover response decides whether the SDK view is opened at all. When it is false,
        // loadTakeover reports a failure instead.
        return takeoverRequest.getTakeoverResponse().isShowBuiltInView();
    }

    /* override functions from MessagesPlugin */

    @Override
    public void checkMessages() {
        // Each poll first makes sure the SDKs are initialized, then asks the monetization SDK to
        // redeem currency for the current activity.
        if (!ignoreMessage) {
            init();
            MonetizationManager.redeemCurrency(getGalnofenServices()
                    .getActivityLifecycleHandler().getCurrentActivity(),
                    new CurrencyListenerV1() {
                        @Override
                        public void onRedeem(List<Balance> balances) {
                            // A null balance list skips routing, but the receipt is still logged.
                            if (balances != null) {
                                for (int i = 0; i < balances.size(); i++) {
                                    // The product id comes from envars
                                    // rewards.offerwall.defaultProductId, so every balance in one
                                    // redemption is credited to that same product.
                                    String productId = JsonHelper
                                            .traverse(getEnvars(), "rewards",
                                                    "offerwall", "defaultProductId")
                                            .asString(null);
                                    if (productId != null) {
                                        // Sends a product message with the balance amount parsed
                                        // as an int and "w3i" as its source. For example, a
                                        // balance amount of "50" yields a message granting 50 of
                                        // the default product. A non-numeric amount throws out of
                                        // this callback.
                                        MessageRouter
                                                .routeMessage(
                                                        ProductMessageFactory
                                                                .createProductMessageJson(
                                                                        productId,
                                                                        Integer.parseInt(balances
                                                                                .get(i)
                                                                                .getAmount()),
                                                                        null,
                                                                        "w3i"),
                                                        getGalnofenServices()
                                                                .getMessageHandlerRegistry());
                                        log.d("w3i point ok ... adding %d",
                                                Integer.parseInt(balances.get(i)
                                                        .getAmount()));
                                    } else {
                                        log.d("productId not found");
                                    }
                                }
                            }
                            log.d("w3i message received.");
                        }
                    }, false);
            log.d("w3i message requested.");
        }
    }

    /* override functions from BasePlugin */
    @Override
    public void init() {
        // The flag makes repeated calls from onCreate, checkMessages and loadTakeover do the setup
        // only once per active period. onDestroy clears it so a later call initializes again.
        if (!isActive.get()) {
            Activity resumedActivity = getGalnofenServices()
                    .getActivityLifecycleHandler().getCurrentActivity();
            // The advertiser SDK needs a current activity and an "appId" envar. If either is
            // missing, it is skipped for this active period because the flag is still set below.
            if (resumedActivity != null) {
                boolean debug = getEnvars().optBoolean("debug", false);
                if (getEnvars().has("appId")) {
                    AdvertiserManager.initialize(resumedActivity, debug);
                    AdvertiserManager
                            .appWasRun(getEnvars().optInt("appId"));
                }
            }
            // initialize takeover
            ApplicationInputs inputs = new ApplicationInputs();
            // The monetization SDK is configured from envars plus the app's package name. It is
            // only started when "appId" is present.
            if (getEnvars().has("appId")) {
                inputs.setAppId(getEnvars().optInt("appId"));
                inputs.setApplicationName(getEnvars().optString(
                        "applicationName"));
                inputs.setPackageName(getGalnofenContext().getContext()
                        .getPackageName());
                inputs.setPublisherUserId(getEnvars().optString("publisherId"));
                MonetizationManager.initialize(getGalnofenContext()
                        .getContext(), inputs);
                MonetizationManager.enableLogging(getEnvars().optBoolean(
                        "debug", false));
                // Routes all SDK results to the shared observer, which resolves queued takeover
                // requests.
                MonetizationManager.setSDKResultListener(takeoverObserver);
            }
            // Set even when no SDK was initialized, so isAvailable can report true without a
            // configured appId.
            isActive.set(true);
        }
    }

    /* override functions from TakeoverPlugin */

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Only the "featured" and "offerwall" features are served, and only while online and after
        // init has run.
        return ( takeoverRequest.getFeature().equals("featured") ||
                 takeoverRequest.getFeature().equals("offerwall") ) 
               && getGalnofenContext().isOnline() 
               && isActive.get();
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        try {
            // Initializes lazily in case the takeover arrives before any lifecycle callback.
            init();

            if (!takeoverRequest.getFeature().equals("featured") &&
                ! takeoverRequest.getFeature().equals("offerwall")) {
                GalnofenException exception = new GalnofenException(
                        "feature is not featured or offerwall");
                takeoverRequest.getTakeoverEvent().addException(exception);
                takeoverRequest.getCallback().onTakeoverFail(
                        takeoverRequest.getTakeoverEvent(), exception);
            } else {
                // The load callback fires before the SDK view is shown, so a later show failure
                // arrives as a separate fail callback through the observer.
                takeoverRequest.getCallback().onTakeoverLoad(
                        takeoverRequest.getTakeoverEvent(),
                        takeoverRequest.getTakeoverResponse());
                if (shouldShowTakeover(takeoverRequest)) {
                    // The request is queued before the show call, whose result (a failure may be
                    // reported at once) resolves it in TakeoverObserver as dismiss or fail.
                    takeoverObserver.add(takeoverRequest);
                    if (takeoverRequest.getFeature().equals("featured")) {
                        // "featured" opens the dialog on the takeover's activity. The only other
                        // feature that reaches here, "offerwall", opens the web offer wall.
                        MonetizationManager.showFeaturedOfferDialog(takeoverRequest
                                .getTakeoverEvent().getActivity());
                    } else {
                        MonetizationManager.showWebOfferWall();
                    }
                } else {
                    takeoverRequest.getCallback().onTakeoverFail(
                            takeoverRequest.getTakeoverEvent(),
                            new GalnofenException("Takeover is not shown"));
                }
            }
        } catch (Exception e) {
            // Any exception, including one from init or the SDK show calls, is recorded on the
            // event and reported as a failure wrapping it.
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(
                    takeoverRequest.getTakeoverEvent(),
                    new GalnofenException(e));
        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // A request without a feature defaults to "featured", the dialog path in loadTakeover.
        if (request.getFeature() == null) {
            request.setFeature("featured");
        }
        return request;
    }

    /* override function from AppEventCallback */

    @Override
    public void onEvent(String key, Map<String, String> payload,
                        Activity activity) {
        try {
            // Translates the app event key into the advertiser action code and reports it. Keys
            // without a numeric mapping are only logged as warnings.
            int ppacode = getPpaCodes(key);
            log.d("w3i reportEvent %s.", ppacode);
            AdvertiserManager.actionTaken(ppacode);
        } catch (NumberFormatException e) {
            log.w("w3i reportEvent key: %s mapping not found.", key);
        }
    }

    /* override function from ActivityLifecycleCallback */

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // init runs before createSession so the monetization SDK is configured before a session
        // starts.
        init();
        MonetizationManager.createSession();
    }

    @Override
    public void onDestroy(Activity activity) {
        // Only the game's current activity ending releases the SDKs; an earlier activity
        // destroyed after another took over leaves them running.
        if (isActive.get() && activity == getGalnofenServices().getActivityLifecycleHandler()
                .getCurrentActivity()) {
            AdvertiserManager.release();
            MonetizationManager.release();
            // Clearing the flag lets the next onCreate or checkMessages initialize the SDKs again.
            isActive.set(false);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Each resume starts a new session and polls for redeemed currency. onPause ends the
        // session.
        MonetizationManager.createSession();
        checkMessages();
    }

    @Override
    public void onPause(Activity activity) {
        MonetizationManager.endSession();
    }

    /* override functions from InstallReferralPlugin */
    @Override
    public void onInstall(Context context, Intent intent) {
        // The install-referral intent is handed straight to the advertiser SDK's receiver instead
        // of being delivered by the system.
        new ReferralReceiver().onReceive(context, intent);
        log.d("W3i Install Referrer Success");
    }

    /**
     * Holds takeover requests in show order and resolves them first-in, first-out from SDK
     * results. Each request is added just before its show call in loadTakeover.
     */
    public class TakeoverObserver implements OnSDKResult {

        List<TakeoverRequest> takeoverRequests = new ArrayList<TakeoverRequest>();

        public void add(TakeoverRequest takeoverRequest) {
            takeoverRequests.add(takeoverRequest);
        }

        @Override
        public void onResult(SDKResult result, Integer actionId) {
            // A result with nothing queued is ignored.
            if (!takeoverRequests.isEmpty()) {
                // Results with any other actionId, and any result other than complete or failed,
                // leave the queue unchanged.
                if (actionId == 1 || actionId == 2 || actionId == 3 || actionId == 12) {
                    switch (result) {
                        case ACTION_COMPLETE:
                            // Completion reports the oldest queued request as dismissed and
                            // removes it. Failure below reports it as failed and removes it.
                            takeoverRequests.get(0).getCallback()
                                    .onTakeoverDismiss(takeoverRequests.get(0).getTakeoverEvent());
                            takeoverRequests.remove(0);
                            break;
                        case ACTION_FAILED:
                            takeoverRequests.get(0).getCallback()
                                    .onTakeoverFail(takeoverRequests.get(0).getTakeoverEvent(),
                                            new GalnofenException("Takeover Failed"));
                            takeoverRequests.remove(0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
