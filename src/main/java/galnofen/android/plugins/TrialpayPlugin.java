/*
 * Opens the Trialpay offer wall as a takeover and reports its close back to the takeover request.
 * init registers one touchpoint with the envars integration code and makes the plugin Trialpay's
 * event listener. loadTakeover queues each shown request, and onEvent gives the oldest one a
 * dismiss when an "offerwall_close" event arrives.
 */
package galnofen.android.plugins;

import com.trialpay.android.base.TrialpayManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(version = "1.1")
public class TrialpayPlugin extends BasePlugin implements TrialpayManager.EventListener,
        galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {

    private static final Logger log = new Logger(TrialpayPlugin.class);

    private static final String KEY_INTEGRATION_CODE = "integrationCode";
    /**
     * Name of the single touchpoint that init registers and loadTakeover opens.
     */
    private static final String DEFAULT_TOUCHPOINT = "_";

    /**
     * Shown requests in arrival order; each "offerwall_close" removes exactly one from the head.
     */
    private final ConcurrentLinkedQueue<TakeoverRequest> takeoverRequests = new ConcurrentLinkedQueue<TakeoverRequest>();

    @Override
    public void init() {
        // A missing key yields null here, which stops initialization with an exception.
        String integrationCode = getEnvars().optString(KEY_INTEGRATION_CODE,
                null);
        if (integrationCode == null)
            throw new IllegalArgumentException("invalid integration code");
        // The manager is obtained with the activity current at init time and given the install id
        // as its sid.
        TrialpayManager trialpayManager = TrialpayManager
                .getInstance(getGalnofenServices()
                        .getActivityLifecycleHandler().getCurrentActivity());
        trialpayManager.setSid(getGalnofenContext().getDeviceId().getInstallId());
        trialpayManager.registerVic(DEFAULT_TOUCHPOINT, integrationCode);
        trialpayManager.setOnEventListener(this);
    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // Only the feature is checked, with no online test.
        return request.getFeature().equals("offerwall");
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {
        if (request.getFeature().equals("offerwall")) {
            TrialpayManager trialPay;
            request.getCallback().onTakeoverLoad(request.getTakeoverEvent(),
                    request.getTakeoverResponse());
            // Without a built-in view the request fails after having been reported as loaded.
            if (request.getTakeoverResponse().isShowBuiltInView()) {
                // This call uses the request's activity, not the one current at init.
                trialPay = TrialpayManager.getInstance(request
                        .getTakeoverEvent().getActivity());
                trialPay.openOfferwall(DEFAULT_TOUCHPOINT);
                takeoverRequests.offer(request);
            } else {
                request.getCallback().onTakeoverFail(
                        request.getTakeoverEvent(), new GalnofenException("Takeover is not shown"));
            }
        } else {
            GalnofenException e = new GalnofenException(
                    "feature is not offerwall");
            request.getTakeoverEvent().addException(e);
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
        }
    }

    @Override
    public void onEvent(String event) {
        // Other events are ignored. When several walls were opened, closes are matched to requests
        // first in, first out; a close with an empty queue does nothing.
        if ("offerwall_close".equals(event)) {
            TakeoverRequest nextRequest = takeoverRequests.poll();
            if (nextRequest != null)
                nextRequest.getCallback().onTakeoverDismiss(
                        nextRequest.getTakeoverEvent());
        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // Requests without a feature default to "offerwall", the only feature isAvailable accepts.
        if (request.getFeature() == null)
            request.setFeature("offerwall");
        return request;
    }
}
