package galnofen.android.extensions;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.mediation.LegacySelector;
import galnofen.android.core.module.Module;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.mediation.MediationCheck;
import galnofen.android.takeover.impl.method.LoadTakeoverMethodHandler;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module that loads takeovers through the mediation configuration.
 */
public class TakeoverModule implements Module {
    /**
     * Logger class for this class
     */
    private static final Logger log = new Logger(TakeoverModule.class);

    /**
     * Instance of Galnofen core
     */
    private Galnofen galnofen;

    /**
     * 
     * @param config - mediation configuration to check
     * @return true if it can be mediated.
     */
    private boolean canMediateTakeover(JSONObject config) {
        try {

            // A null config goes through the catch below, so the method returns false rather than
            // throwing.
            if (config == null) {
                throw new GalnofenException("config null");
            }

            MediationCheck mediationCheck = new MediationCheck(galnofen.getPluginManager(), getSelector(config));

            return mediationCheck.canMediate();

        } catch (Exception e) {
            log.d(e);
        }

        return false;

    }

    /**
     * This method will return the Takeover Callback manager object.
     * 
     * @param channels
     *            - variable number of callback channel
     */
    private TakeoverCallback getCallback(Channel... channels) {

        /**
         * make sure the callback is always sent to the default channel so that developer doesn't have
         * to listen for it separately later
         */
        Channel[] tpcs = new Channel[channels.length + 2];

        // After the loop i equals channels.length, so the default and system channels fill the
        // last two slots. For example, one channel gives an array of 3.
        int i = 0;

        
        for (i = 0; i < channels.length; i++) {
            tpcs[i] = channels[i];
        }

        tpcs[i++] = this.galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel();
        tpcs[i++] = this.galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel();

        return this.galnofen.getGalnofenServices().getCallbackCenter().getCallback(TakeoverCallback.class, tpcs);
    }

    /**
     * @return Takeover Module object.
     */
    public static TakeoverModule getModule() throws ModuleNotFoundException, ClassCastException {
        try {
            return Galnofen.getInstance().getModule(TakeoverModule.class);
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * @return a new selector
     */

    private LegacySelector getSelector(JSONObject config) throws GalnofenException {
        return new LegacySelector(config);
    }

    /**
     * Attempt to load the Takeover content with mediation configuration.
     * 
     * @param mConfig
     *            - Json array containing the configuration to load the takeover.
     * @param event
     *            - Event triggered to show the takeover.
     * @param cargo
     *            - Some extra data.
     * @param activity
     *            - Activity instance where the takeover will be shown.
     */
    private void loadTakeover(JSONArray mConfig, String event, JSONObject cargo, Activity activity) {
        // A non-empty config starts a waterfall; the proxy drives itself from its constructor.
        if (mConfig != null && mConfig.length() > 0) {
            new TakeoverCallbackProxy(event, cargo, activity, mConfig);
            return;
        }
        
        // An empty or null config fails at once, on the event's channel or on the default channel
        // when event is null. The request is built without channel or selector only to obtain its
        // event.
        getCallback(event == null ? galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel() : galnofen.getGalnofenServices().getCallbackCenter().getChannel(event)).
        
            onTakeoverFail(
                
                new TakeoverRequest(galnofen.getGalnofenServices().getCallbackCenter(), galnofen.getPluginManager(), cargo, activity, null, null, event).getTakeoverEvent(),
                new GalnofenException("Mediation Config is empty")
                
            );
    }

    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        
        // boot must run before any other method, since each of them reads this.galnofen.
        galnofen.getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(new LoadTakeoverMethodHandler(this, galnofen.getGalnofenServices()));

    }
    
    /**
     * 
     * It returns a JSONArray with the configuration.
     * @param methodName
     *            - method name the configured entries must have
     * @param eventName
     *            - event whose configured entries are read
     * @return the mediation configurations found for the event
     */
    public JSONArray getMediationConfig(String methodName, String eventName) {
        
        JSONArray mConfig = new JSONArray();

        
        // The event list is looked up under galnofen.plugins.appevent.events first.
        JSONArray arBootEvents = JsonHelper.traverse(galnofen.getGalnofenServices().getEnvars().getEnvars(), "galnofen", "plugins", "appevent", "events", eventName).asJSONArray();
        
        /**
         * fall back to the top-level appevent configuration if not found
         */
        if (arBootEvents == null) {
            // Second place looked: appevent.events at the top level.
            arBootEvents = JsonHelper.traverse(galnofen.getGalnofenServices().getEnvars().getEnvars(), "appevent", "events", eventName).asJSONArray();
        }
        
        if (arBootEvents != null) {
            
            for (int i = 0; i < arBootEvents.length(); i++) {

                JSONObject jobj = arBootEvents.optJSONObject(i);
                String method = jobj == null ? null : jobj.optString("method");
                
                // Only object entries whose "method" equals methodName contribute to the result.
                if (eventName != null && methodName.equals(method)) {

                    // params.mediation may be a single object, which is added whole, or an array,
                    // whose non-object elements are skipped.
                    JSONObject v = JsonHelper.traverse(jobj, "params", "mediation").asJSONObject();
                    
                    if (v == null) {
                        JSONArray arr = JsonHelper.traverse(jobj, "params", "mediation").asJSONArray();
                        
                     
                        if (arr != null)  {
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject obj = arr.optJSONObject(j);
                                
                                if (obj != null) {
                                    mConfig.put(obj);    
                                }                               
                            }
                        }  
                    
                    } else {
                        mConfig.put(v);
                    }                                      
                }
            }
        }

        
        // Never null; the result is empty when nothing matches.
        return mConfig;
    }

    /**
     * Check if there are a mediation that can be showed.
     * 
     * param event
     * @return - Return true if there are one mediation that can be showed.
     */
    public boolean hasTakeover(String event) {

        try {

            // All configured entries are merged into one object and checked together. Any
            // exception makes the answer false.
            JSONArray arrMConfig = getMediationConfig("loadTakeover", event);
            
            JSONObject newJson = new JSONObject();
            
            for (int i = 0; i < arrMConfig.length(); i++) {
                JsonHelper.mergeJSONObject(newJson, arrMConfig.optJSONObject(i));
            }
            
     
            return canMediateTakeover(newJson);
        } catch (Exception e) {
            log.d(e);
        }

        return false;
    }

    /**
     * @param pluginName - plugin name to mediate
     * @param feature - optional feature of the plugin
     * @param cargo - extra data
     * @param activity - Activity instance where the takeover will be shown
     */
    public void loadTakeover(final String pluginName, final String feature, final JSONObject cargo, Activity activity) {
        JSONArray arr = new JSONArray();
        
        arr.put(new JSONObject() {
        {
            try {
                if (feature != null && feature.trim().length() > 0) {
                    // Builds a single config with weight 1. Name "a" with feature "b" gives key
                    // "a:b"; a null or blank feature gives key "a".
                    put(pluginName + ":" + feature, 1);
                } else {
                    put(pluginName, 1);
                }
            } catch (JSONException e) {
                log.d(e);
            }
           }
        });
        
       // A null event makes the proxy report to the default channel.
       loadTakeover(arr, null, cargo, activity);
       
        
    }

    /**
     * Attempt to load the Takeover content with mediation configuration from the server.
     * 
     * param event
     *            - Event triggered to show the takeover.
     * param cargo
     *            - JSONObject with some extra data used to pass data between some method.
     * param activity
     *            - Activity instance where the takeover will be shown.
     */
    public void loadTakeover(String eventName, JSONObject cargo, Activity activity) {
        
        JSONArray arrMConfig = getMediationConfig("loadTakeover", eventName);

        loadTakeover(arrMConfig, eventName, cargo, activity);

    }
    
    /**
     * Attempt to load the Takeover content with mediation configuration send by the parameter.
     * 
     * @param eventName
     *            - Event triggered to show the takeover.
     * @param cargo
     *            - JSONObject with some extra data used to pass data between some method.
     *            
     * @param mediateConfigs
     *            - JSONArray with the configuration received.
     *            
     * @param activity
     *            - Activity instance where the takeover will be shown.
     */
    public void loadTakeover(final String eventName, final JSONObject cargo, 
            final JSONArray mediateConfigs, final Activity activity) {
        
        // Runs on the thread pool. Unlike the overloads above, null or empty configs produce no
        // callback at all.
        galnofen.getGalnofenServices().getThreadPoolExecutor().execute(new Runnable() {
            public void run() {
                if (mediateConfigs != null && mediateConfigs.length() > 0) {
                    new TakeoverCallbackProxy(eventName, cargo, activity, mediateConfigs);                    
                }
            }
        });
        
    }

    /**
     * Attempt to load the Takeover content
     * 
     * @param r
     *            The TakeoverRequest containing the parameters for the takeover request
     */
    public void loadTakeover(TakeoverRequest r) {
        
        /*
         * Check for callback channel
         */
        if (r.getChannel() == null) {
            // A request without a channel reports to the default channel.
            r.setChannel(galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel());
        }

        try {
            /**
             * Retrieve the Takeover Plugin
             */
            TakeoverPlugin plugin = (TakeoverPlugin) galnofen.getPluginManager().getPlugin(r.getPlugin());

            // The plugin may return a different request object, and every later step uses that
            // one.
            r = plugin.setDefaultValues(r);

            if (plugin.isEnabled()) {
                /**
                 * check for the availability of the plugin
                 */
                if (plugin.isAvailable(r)) {
                    plugin.loadTakeover(r);
                } else {
                    GalnofenException e = new GalnofenException(String.format("not ava. %s : %s", r.getPlugin(), r.getFeature()));
                    log.d(String.format("not ava. %s : %s", r.getPlugin(), r.getFeature()));
                    getCallback(r.getChannel()).onTakeoverFail(r.getTakeoverEvent(), e);
                }
            } else {
                GalnofenException e = new GalnofenException(String.format("not enable %s : %s", r.getPlugin(), r.getFeature()));
                getCallback(r.getChannel()).onTakeoverFail(r.getTakeoverEvent(), e);
            }
        } catch (Exception e) {
            // Any exception, including a plugin that cannot be cast to TakeoverPlugin, becomes a
            // fail callback on the request's channel.
            getCallback(r.getChannel()).onTakeoverFail(r.getTakeoverEvent(), new GalnofenException(e));
        }

    }
    
    /**
     * TakeoverCallbackProxy takes multiple takeover requests and handles the user interaction with them
     */
    class TakeoverCallbackProxy implements TakeoverCallback {
        /**
         * Internal callback channel for this configuration
         */
        private Channel intChannel;

        /**
         * the callback channel given by the developer
         */
        private Channel extChannel;

        /**
         * Event name for this configuration
         */
        private String event;

        /**
         * The mediation configuration for this event
         */
        private JSONArray mediateConfigs;

        /**
         * position in the mediation waterfall
         */
        private int index = 0;

        /**
         * The takeover request
         */
        private TakeoverRequest takeoverRequest;

        /**
         * Takeover event cargo
         */
        private JSONObject cargo;
        
        private WeakReference<Activity> activityWeakReference;

        public TakeoverCallbackProxy(String event, JSONObject cargo, Activity activity, JSONArray mediateConfigs) {
            this.mediateConfigs = mediateConfigs;

            // A fresh channel per proxy, so callbacks from this waterfall's requests reach only
            // this proxy and not other waterfalls.
            this.intChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannel(UUIDGenerator.generateSecureUUID());
            if (event != null && event.trim().length() > 0) {
                this.extChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannel(event);
            } else {
                this.extChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel();
            }
            // Registered before the first request starts so no callback sent to the internal
            // channel is missed. event and cargo are set below, still before mediateNext reads
            // them.
            galnofen.getGalnofenServices().getCallbackCenter().addCallback(this, intChannel);

            this.event = event;
            this.cargo = cargo;
            
            this.activityWeakReference = new WeakReference<Activity>(activity);
           

            mediateNext();
        }
        
        
        
        /**
         * Only meaningful after mediateNext has incremented index.
         */
        private TakeoverEvent checkFirstMediate(TakeoverEvent takeoverEvent) {
            if (index == 1) {
                takeoverEvent.setFirst(true);
            }
            
            return takeoverEvent;
        }
        
        private TakeoverEvent checkLastMediate(TakeoverEvent takeoverEvent) {
            if (index >= mediateConfigs.length()) {
                takeoverEvent.setLast(true);
            }
            
            return takeoverEvent;
        }

        /**
         * Starts the request for the next configuration in the waterfall.
         */
        private void mediateNext() {
            try {
                
                // Post-increment: from here on index counts configs already started, so index 1
                // marks the first and index == length marks the last. A null or empty config fires
                // no callback and does not advance the waterfall.
                final JSONObject config = mediateConfigs.optJSONObject(index++);
                
                if (config != null) {
                    if (config.length() > 0) {
                        takeoverRequest = new TakeoverRequest(galnofen.getGalnofenServices().getCallbackCenter(), galnofen.getPluginManager(),
                            cargo, activityWeakReference.get(), intChannel, getSelector(config), event);
           
                        this.onTakeoverRequestStart(takeoverRequest.getTakeoverEvent());
                        
                        // Sums the integer value of every key; non-numeric values count as 0. For
                        // example {"a":1,"b:c":0} gives 1 and is mediated, while a config whose
                        // values are all 0 ends at once and moves on to the next config.
                        int count = 0;
                        for (final Iterator<String> iter = config.keys(); iter.hasNext();) {
                            count += config.optInt(iter.next());
                        }
                        
                        if (count > 0) {
                            takeoverRequest.mediate();
                        }
                        
                        /**
                         * End the takeover request since there are no plugins in mediation
                         */
                        else {
                            this.onTakeoverRequestEnd(takeoverRequest.getTakeoverEvent());
                        }                        
                    }
                }

            } catch (Exception e) {
                log.d(e);
                // Any failure while starting a config is reported with a new event built from the
                // proxy's own event name and cargo, because takeoverRequest may not exist yet.
                getCallback(extChannel).onTakeoverFail(new TakeoverEvent(this.event, this.cargo), new GalnofenException(e));
            }

        }

        public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
            
            takeoverEvent = this.checkLastMediate(takeoverEvent);
            
            getCallback(extChannel).onTakeoverDismiss(takeoverEvent);
            this.onTakeoverRequestEnd(takeoverEvent);
            
            // Keeps the most recent activity from the event so later requests in the waterfall use
            // it. The weak reference keeps the proxy from holding the activity in memory.
            if (activityWeakReference.get() == null || !activityWeakReference.get().equals(takeoverEvent.getActivity())) {
                activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
            }
        }

        public void onTakeoverFail(TakeoverEvent takeoverEvent, GalnofenException e) {
            
            takeoverEvent = this.checkLastMediate(takeoverEvent);
            
            // An IGNORE response is not reported to the developer, but the request still ends and
            // the waterfall still advances.
            if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.IGNORE) {
                getCallback(extChannel).onTakeoverFail(takeoverEvent, e);
            }
            
            this.onTakeoverRequestEnd(takeoverEvent);
            
            if (activityWeakReference.get() == null || !activityWeakReference.get().equals(takeoverEvent.getActivity())) {
                activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
            }
        }
        

        public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse response) {
            
            takeoverEvent = this.checkLastMediate(takeoverEvent);
            
            getCallback(extChannel).onTakeoverLoad(takeoverEvent, response);            
            
            if (activityWeakReference.get() == null || !activityWeakReference.get().equals(takeoverEvent.getActivity())) {
                activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
            }
        }

        public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
            getCallback(extChannel).onTakeoverRequestEnd(takeoverEvent);
            
            // isLast was set by checkLastMediate, so each ended request starts the next config
            // until the last one. Only then is this proxy removed from its internal channel.
            if (!takeoverEvent.isLast()) {
                mediateNext();
            } else {
                galnofen.getGalnofenServices().getCallbackCenter().removeCallback(this, intChannel);
            }
            
            if (activityWeakReference.get() == null || !activityWeakReference.get().equals(takeoverEvent.getActivity())) {
                activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
            }
        }

        public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
            takeoverEvent = checkLastMediate(checkFirstMediate(takeoverEvent));
            
            getCallback(extChannel).onTakeoverRequestStart(takeoverEvent);
            
            if (activityWeakReference.get() == null || !activityWeakReference.get().equals(takeoverEvent.getActivity())) {
                activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
            }
                                    
        }
        
    }

}
