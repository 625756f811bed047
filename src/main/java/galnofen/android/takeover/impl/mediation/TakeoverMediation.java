/*
 * Tries the Selector's plugin/feature entries one after another for a single TakeoverRequest, and
 * acts as that request's TakeoverCallback while it runs. The constructor moves the request onto a
 * new internal channel and registers itself there, keeping the request's earlier channel as the
 * external one, so plugin results arrive here first. A failure moves on to the next entry unless
 * the response is in IGNORE state. Running out of entries, or a dismiss, is reported to the
 * external callback, and the mediation then unregisters from the internal channel. A load is
 * forwarded to the external callback at once, and the response state afterwards decides whether
 * the custom view is kept.
 */
package galnofen.android.takeover.impl.mediation;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

public class TakeoverMediation extends Mediation<TakeoverPlugin> implements TakeoverCallback {
    private static final Logger log = new Logger(TakeoverMediation.class);

    private TakeoverRequest mediatingTakeoverRequest;
    private CallbackCenter callbackCenter;
    /**
     * Channel this mediation listens on; plugins report here because the request's channel is
     * switched to it.
     */
    private Channel intChannel;
    /**
     * The request's channel from before mediation. Final outcomes are sent again to the callback
     * found on it.
     */
    private Channel extChannel;
    private PluginManager pluginManager;

    public TakeoverMediation(CallbackCenter callbackCenter, PluginManager pluginManager, Selector selector,
            TakeoverRequest mediatingTakeoverRequest) {
        super(pluginManager, selector);
        this.callbackCenter = callbackCenter;
        this.pluginManager = pluginManager;
        this.mediatingTakeoverRequest = mediatingTakeoverRequest;

        // The name comes from UUIDGenerator.generateSecureUUID, so each mediation gets a channel
        // of its own.
        intChannel = callbackCenter.getChannel(UUIDGenerator.generateSecureUUID());
        extChannel = mediatingTakeoverRequest.getChannel();
        // This must follow the read of extChannel, because overwriting first would lose the
        // caller's channel.
        mediatingTakeoverRequest.setChannel(intChannel);
        callbackCenter.addCallback(this, intChannel);
    }

    @Override
    protected void callPlugin(String pluginFeatureName) {
        // Element 0 is the plugin name and the optional element 1 the feature. Without one the
        // feature is set to null, so a value from an earlier attempt does not carry over.
        String[] pluginFeature = parseFeature(pluginFeatureName);
        mediatingTakeoverRequest.setPlugin(pluginFeature[0]);
        if (pluginFeature.length > 1) {
            mediatingTakeoverRequest.setFeature(pluginFeature[1]);
        } else {
            mediatingTakeoverRequest.setFeature(null);
        }
        // The response is shared across attempts, so a dismiss runnable set during an earlier
        // plugin's attempt is dropped here.
        mediatingTakeoverRequest.getTakeoverResponse().setOnCustomViewDismissRunnable(null);
        try {

            // Falls back to the channel manager's default channel when the request has none.
            if (mediatingTakeoverRequest.getChannel() == null) {
                mediatingTakeoverRequest.setChannel(callbackCenter.getChannelManager().getDefaultChannel());
            }
            TakeoverPlugin plugin = (TakeoverPlugin) pluginManager.getPlugin(mediatingTakeoverRequest.getPlugin());
            // setDefaultValues may return a different request object, which replaces the mediated
            // request for the rest of this attempt and for later callbacks.
            mediatingTakeoverRequest = plugin.setDefaultValues(mediatingTakeoverRequest);
            if (plugin.isEnabled()) {
                // On success this returns at once, and the outcome then arrives through this
                // class's callback methods.
                if (plugin.isAvailable(mediatingTakeoverRequest)) {
                    plugin.loadTakeover(mediatingTakeoverRequest);
                    return;

                } else {
                    String msg = String.format("not ava. %s : %s", mediatingTakeoverRequest.getPlugin(),
                            mediatingTakeoverRequest.getFeature());
                    log.d(msg);
                    throw new GalnofenException(msg);
                }
            } else {
                throw new GalnofenException(String.format("not enable %s : %s", mediatingTakeoverRequest.getPlugin(),
                        mediatingTakeoverRequest.getFeature()));
            }

        } catch (Exception e) {
            // Disabled, unavailable and throwing plugins all end up here. onTakeoverFail then
            // moves to the next entry unless the response is in IGNORE state.
            onTakeoverFail(mediatingTakeoverRequest.getTakeoverEvent(), new GalnofenException(e));
        }
    }

    /**
     * Left empty; attempts are driven by the String overload above.
     */
    @Override
    protected void callPlugin(TakeoverPlugin plugin, String pluginFeature) {

    }

    @Override
    protected void failedParentListener() {
        // The external callback gets a generic failure, not the last plugin's exception.
        runOnHandler(new Runnable() {

            @Override
            public void run() {
                TakeoverCallback externalCallback = callbackCenter.getCallback(
                        TakeoverCallback.class, extChannel);
                externalCallback.onTakeoverFail(mediatingTakeoverRequest.getTakeoverEvent(), new GalnofenException(
                        "takeoverRequest fail"));
            }
        });

        // Unregisters, so this mediation no longer receives callbacks from the internal channel.
        callbackCenter.removeCallback(this, intChannel);
    }

    @Override
    public void onTakeoverDismiss(final TakeoverEvent takeoverEvent) {
        runOnHandler(new Runnable() {

            @Override
            public void run() {
                TakeoverCallback externalCallback = callbackCenter.getCallback(
                        TakeoverCallback.class, extChannel);
                externalCallback.onTakeoverDismiss(takeoverEvent);
            }
        });

        // A dismiss ends the mediation, so it unregisters just as the failure path does.
        callbackCenter.removeCallback(this, intChannel);
    }

    @Override
    public void onTakeoverFail(TakeoverEvent takeoverEvent, GalnofenException galnofenException) {
        log.d(galnofenException.getMessage());
        // onTakeoverLoad sets IGNORE when the caller left the response in INIT, and a later
        // failure then ends the mediation instead of trying another plugin. Example: plugin A
        // loads, the caller neither shows the built-in view nor takes the custom view, the state
        // goes from INIT to IGNORE, A then fails, and failedParentListener reports the failure.
        if (mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.IGNORE) {
            retryNext();
        } else {
            failedParentListener();
        }
    }

    @Override
    public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
        // The call is made directly, so the caller can call showBuiltInView or getCustomView
        // inside onTakeoverLoad before the state is checked below.
        final TakeoverCallback externalCallback = callbackCenter.getCallback(TakeoverCallback.class,
                extChannel);
        externalCallback.onTakeoverLoad(takeoverEvent, takeoverResponse);

        // INIT here means the caller neither asked for the built-in view nor took the custom view.
        if (mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() == TakeoverResponse.State.INIT) {
            mediatingTakeoverRequest.getTakeoverResponse().setTakeoverState(TakeoverResponse.State.IGNORE);
        }

        // Unless the caller holds the custom view (WAITING), the view is dropped. For example,
        // after showBuiltInView the state is SHOW and the custom view is cleared.
        if (mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.WAITING) {
            mediatingTakeoverRequest.getTakeoverResponse().setCustomView(null);
        }
    }

    /**
     * Request start and end notifications are not passed on to the external callback.
     */
    @Override
    public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {

    }

    @Override
    public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {

    }

}
