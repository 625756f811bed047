/*
 * Bundles what one takeover load needs: the callback center and plugin manager, the target plugin
 * and feature, a channel for routing callbacks, and a fresh TakeoverEvent and TakeoverResponse.
 * Every constructor funnels into init, which builds the response with a back reference to this
 * request and, when a Selector is given, a TakeoverMediation. mediate then runs that mediation,
 * which chooses plugin and feature itself. getCallback looks up the callback by the current
 * channel on each call, so changing the channel redirects later callbacks.
 */
package galnofen.android.takeover.impl;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.mediation.TakeoverMediation;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class TakeoverRequest {

    private static final Logger log = new Logger(TakeoverRequest.class);
    private Channel channel;
    private CallbackCenter callbackCenter;
    private String plugin;
    private String feature;
    private TakeoverEvent takeoverEvent;
    private TakeoverResponse takeoverResponse;
    private TakeoverMediation takeoverMediation;
    private PluginManager pluginManager;

    /**
     * Direct request: plugin and feature are named, and there is no channel, selector or event
     * name, so mediate does nothing and the event's name is null.
     */
    public TakeoverRequest(CallbackCenter callbackCenter, PluginManager pluginManager, String plugin, String feature,
            JSONObject cargo, Activity activity) {
        this.callbackCenter = callbackCenter;
        this.pluginManager = pluginManager;
        setPlugin(plugin);
        setFeature(feature);
        init(cargo, activity, null, null, null);
    }

    /**
     * The event name goes onto the TakeoverEvent. Plugin and feature stay null until a mediation
     * fills them in from the selector.
     */
    public TakeoverRequest(CallbackCenter callbackCenter, PluginManager pluginManager, JSONObject cargo,
            Activity activity, Channel channel, Selector selector, String event) {
        this.callbackCenter = callbackCenter;
        this.pluginManager = pluginManager;
        init(cargo, activity, channel, selector, event);
    }

    /**
     * Mediated request on the running SDK's callback center and plugin manager.
     */
    public TakeoverRequest(JSONObject cargo, Activity activity, Channel channel, Selector selector) {
        this.callbackCenter = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
        this.pluginManager = Galnofen.getInstance().getPluginManager();
        init(cargo, activity, channel, selector, null);
    }

    /**
     * Looked up on every call. Once a TakeoverMediation has switched the channel to its internal
     * one, plugins reporting through this reach the mediation registered there.
     */
    public TakeoverCallback getCallback() {
        return callbackCenter.getCallback(TakeoverCallback.class, getChannel());
    }

    public Channel getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }

    public String getPlugin() {
        return plugin;
    }

    public TakeoverEvent getTakeoverEvent() {
        return takeoverEvent;
    }

    public TakeoverResponse getTakeoverResponse() {
        return takeoverResponse;
    }

    /**
     * This is public, so calling it again replaces the response, the event and the mediation, and
     * resets the channel.
     */
    public void init(JSONObject cargo, Activity activity, Channel channel, Selector selector, String event) {
        // The channel must be set before the mediation is built, because the TakeoverMediation
        // constructor reads it as the external channel and then overwrites it.
        setChannel(channel);
        takeoverResponse = new TakeoverResponse(this);
        if (selector != null) {

            takeoverMediation = new TakeoverMediation(callbackCenter, pluginManager, selector, this);
        }
        takeoverEvent = new TakeoverEvent(event, cargo);
        takeoverEvent.setActivity(activity);
    }

    /**
     * No-op for requests built without a Selector.
     */
    public void mediate() {
        if (takeoverMediation != null) {
            takeoverMediation.execute();
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public void setTakeoverEvent(TakeoverEvent takeoverEvent) {
        this.takeoverEvent = takeoverEvent;
    }

    public void setTakeoverResponse(TakeoverResponse takeoverResponse) {
        this.takeoverResponse = takeoverResponse;
    }

}
