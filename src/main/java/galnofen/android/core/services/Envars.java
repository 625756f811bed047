package galnofen.android.core.services;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which handles the process, persist and provides envars namespaces
 */
public class Envars extends BaseApiHandler implements ApiHandler, CallbackChangeCallback, Service {

    public static final String GALNOFEN_ENVARS_SYSTEM_NAMESPACE = "galnofen";
    public static final String GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE = "plugins";
    private static Logger log = new Logger(Envars.class);
    private Store store;
    private String prefKey;
    private AtomicReference<JSONObject> envars = new AtomicReference<JSONObject>();
    private GalnofenContext galnofenContext;
    private ApiManager apiManager;
    private final CallbackCenter callbackCenter;

    private AtomicBoolean isEnvarsLoaded = new AtomicBoolean(false);
    private final String envarsStoreKey;
    private final String envarsKeyForFingerprint;

    public Envars(Store store, ApiManager apiManager, GalnofenContext galnofenContext, TaskScheduler scheduler, CallbackCenter callbackCenter) {
        this.store = store;
        this.galnofenContext = galnofenContext;
        this.apiManager = apiManager;
        this.callbackCenter = callbackCenter;
        // Store key is per package and version, e.g. "com.example.app-1.2-12" for version name 1.2
        // and code 12. loadEnvars drops every other key, so an app update discards the previous
        // version's envars.
        this.envarsStoreKey = String.format("%s-%s-%d", this.galnofenContext.getPackageName(), this.galnofenContext.getPackageVersionName(), this.galnofenContext.getPackageVersionCode());
        // Fingerprint key stored inside the 'galnofen' namespace of the envars, scoped per package
        // and version as well.
        this.envarsKeyForFingerprint = String.format("envarsFp-%s-%s-%d", this.galnofenContext.getPackageName(), this.galnofenContext.getPackageVersionName(), this.galnofenContext.getPackageVersionCode());
    }

    /**
     * Test whether last good envars is loaded or not
     * @return True/False
     */
    private boolean hasLastGoodEnvars() {
        // Empty envars count as none.
        return envars.get() != null ? envars.get().length() > 0 : false;
    }

    /**
     *
     * Load last good envars if has previously
     */
    private void loadEnvars() throws GalnofenException {
        // Falls back to the bundled configuration when the stored value is missing or not valid
        // JSON, and to an empty object if that fails too. Envars are never left null here.
        JSONObject envarsJson = null;

        //delete unused envars of previous versions
        boolean willFlush = false;
        // Only the current version's key survives. The store is persisted once, and only if
        // something was removed.
        for (String prefKey : store.getKeys(this)) {
            if (!prefKey.equals(envarsStoreKey)) {
                willFlush = true;
                store.remove(prefKey, this);
            }
        }
        if (willFlush) {
            store.save(this);
        }


        try {
            envarsJson = new JSONObject((String) store.get(envarsStoreKey, this));
        } catch (Exception e) {
            try {
                JSONObject bundleConfiguration = new JSONObject(galnofenContext.getBundleConfiguration());
                envarsJson = migratePluginAwayFromNameSpace(bundleConfiguration);
            } catch (Exception e0) {
                envarsJson = new JSONObject();
            }
        }
        setEnvars(envarsJson);
    }

    /**
     * Works on a copy made by a toString round trip, so the input is not changed. Moves each
     * object under galnofen > plugins to the top level, e.g. {"galnofen":{"plugins":{"p":{}}}}
     * becomes {"galnofen":{},"p":{}}. Non-object entries are dropped, and a same-named top-level
     * key is overwritten. Returns an empty object on JSON errors.
     */
    private JSONObject migratePluginAwayFromNameSpace(JSONObject bundleConfiguration){
        JSONObject migratedJSON = null;
        try{
            migratedJSON = new JSONObject(bundleConfiguration.toString());
            //if old naming convention for envars  where plugins were namespaced under galnofen > plugins
            //move all plugin blobs to be same level as 'galnofen'

            JSONObject galnofenEnvar = migratedJSON.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if (galnofenEnvar != null){
                JSONObject pluginsEnvars = galnofenEnvar.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                if (pluginsEnvars != null){
                    galnofenEnvar.remove(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                    //then copy it over
                    Iterator iterator = pluginsEnvars.keys();
                    while(iterator.hasNext()){
                        String key = (String) iterator.next();
                        JSONObject envar = pluginsEnvars.optJSONObject(key);
                        if (envar != null){
                            migratedJSON.put(key, envar);
                        }
                    }
                }
            }
        }catch(JSONException e){
            log.d(e);
            migratedJSON = new JSONObject();
        }
        return migratedJSON;
    }

    /**
     * Splits keys on ':' and returns the first whose second segment equals pluginName, e.g.
     * "type:myplugin:x" gives ["type","myplugin","x"]. Top-level keys are checked before the
     * legacy galnofen > plugins keys. Returns null if nothing matches.
     */
    public String[] getAbstractedKeys(String pluginName) {


        //if new protocol, return that
        Iterator iter = getEnvars().keys();
        while (iter.hasNext()) {
            String envarName = (String) iter.next();

            String[] envarFragments = envarName.split(":");
            if (envarFragments.length > 1 && envarFragments[1].equals(pluginName)) {
                return envarFragments;
            }
        }

        //for old envars where a plugin is namespaced off under galnofen > plugins ()
        JSONObject galnofen = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
        if (galnofen != null) {
            JSONObject plugins = galnofen.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
            if (plugins != null) {
                Iterator pluginIter = plugins.keys();
                while (pluginIter.hasNext()) {
                    String envarName = (String) pluginIter.next();
                    String[] envarFragments = envarName.split(":");
                    if (envarFragments.length > 1 && envarFragments[1].equals(pluginName)) {
                        return envarFragments;
                    }

                }

            }
        }
        return null;
    }

    @Override
    public String getApiMethod() {
        return "getEnvars";
    }

    /**
     *
     * Get envars in JSONObject format
     * @return Json Object of envars
     */
    public JSONObject getEnvars() {
        // Never returns null. When nothing is set, a fresh empty object is returned and not
        // stored.
        return envars.get() != null ? envars.get() : new JSONObject();
    }

    /**
     * Get namespaced value in JSONObject format. The namespace is looked up at the
     * top level first, then under 'galnofen' > 'plugins':
     * <pre>
     * {
     *     'galnofen' : {
     *        'plugins' : {
     *           'myplugin' : {
     *              'foo' : [ 1, 2, 3], 
     *              'bar' : '3'
     *           }
     *        }
     *     }
     * }
     * From above you can getting 'foo' information by just using getJson('myplugin').optJSONArray('foo');
     * </pre>
     * @param namespace Namespaces
     * @return JSONObject, empty if the namespace is not found
     */
    public JSONObject getJson(final String namespace) {
        JSONObject result = getEnvars().optJSONObject(namespace);
        if (result == null) {
            JSONObject galnofen = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if (galnofen != null) {
                JSONObject plugins = galnofen.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                if (plugins != null) {
                    result = plugins.optJSONObject(namespace);
                }
            }
        }
        return result == null ? new JSONObject() : result;
    }

    @Override
    public void handleFailure(Api api, ApiPayload data) {
        log.w("failed to update envars.");
    }

    /**
     * Applies a server response, where full envars replace the current ones and then the 'updates'
     * patches go on top. Nothing is applied when the cached fingerprint disagrees with the
     * server's old one.
     */
    @Override
    public void handleResponse(Api api, ApiPayload data) {
        try {
            JSONObject fullEnvars = data.getApiParams().getParamTraverse("envars").asJSONObject();
            JSONArray updates = data.getApiParams().getParamTraverse("updates").asJSONArray(null);
            EnvarsLifecycleCallback envarCallback = callbackCenter.getCallback(EnvarsLifecycleCallback.class,
                    callbackCenter.getChannelManager().getSystemChannel(),
                    callbackCenter.getChannelManager().getDefaultChannel());
            // Captured before any change, so the callback below can tell a first load from an
            // update.
            boolean hasLastGoodEnvars = hasLastGoodEnvars();
            boolean canProceed = false;


            //compare cached fingerprint with the old one sent by the server
            boolean fpPass = true;
            JSONObject oldFp = data.getApiParams().getParamTraverse("envarsFp", "old").asJSONObject(null);
            JSONObject newFp = data.getApiParams().getParamTraverse("envarsFp", "new").asJSONObject(null);


            //only compare when an old fingerprint is passed and envars exist locally
            if (oldFp != null && hasLastGoodEnvars()) {
                // Every key of the cached fingerprint must appear in the server's old fingerprint
                // with an equal string value. Extra keys in the old one are ignored, and a missing
                // cached fingerprint passes.
                JSONObject cached = JsonHelper.traverse(envars.get(), GALNOFEN_ENVARS_SYSTEM_NAMESPACE, envarsKeyForFingerprint).asJSONObject(null);
                if (cached != null) {
                    Iterator<?> keys = cached.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String cachedValue = cached.optString(key, null);
                        String oldValue = oldFp.optString(key, null);
                        if (cachedValue == null || oldValue == null || !cachedValue.equals(oldValue)) {
                            fpPass = false;
                        }
                    }
                }
            }


            if (fpPass) {
                JSONObject newEnvars = null;

                //there's a full envars
                if (fullEnvars != null && fullEnvars.length() > 0) {
                    newEnvars = migratePluginAwayFromNameSpace(fullEnvars);
                    isEnvarsLoaded.set(true);
                    canProceed = true;
                }

                //no full envars, start from the current ones
                if (newEnvars == null) {
                    // Copied so the patches below do not touch the live envars before setEnvars.
                    newEnvars = new JSONObject(envars.get().toString());
                }

                //theres a list of patches
                if (updates != null) {
                    canProceed = true; //we want to proceed with patches
                    for (int i = 0; i < updates.length(); i++) {
                        JSONObject update = updates.getJSONObject(i);
                        String ops = update.optString("ops", null);
                        String path = update.optString("path", null);
                        // setPlugin replaces the top-level entry at path with params. Updates
                        // without an object params are skipped.
                        if (ops != null && path != null && ops.equals("setPlugin")) {
                            JSONObject params = update.optJSONObject("params");
                            if (params != null) {
                                newEnvars.put(path, params);
                            }
                        }
                        // unsetPlugin removes a top-level entry only when params is an object, and
                        // never removes the 'galnofen' namespace.
                        if (ops != null && path != null && ops.equals("unsetPlugin") && !path.equals("galnofen") && update.optJSONObject("params") != null) {
                            newEnvars.remove(path);
                        }
                    }
                }

                if (canProceed) {

                    // The new fingerprint goes into the extra api headers only when headers
                    // already exist. It is kept in the envars only if they have a 'galnofen'
                    // object.
                    if (newFp != null) {
                        //update api header with next stage of newFp
                        if(galnofenContext.getExtraApiHeaders() != null){
                            JSONObject extraHeaders = new JSONObject(galnofenContext.getExtraApiHeaders().toString());
                            extraHeaders.put("envarsFp", newFp);
                            galnofenContext.setExtraApiHeaders(extraHeaders);
                        }
                        //package / version level fingerprint
                        JSONObject galnofenEnvar = newEnvars.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
                        if (galnofenEnvar != null) {
                            galnofenEnvar.put(envarsKeyForFingerprint, newFp);
                            newEnvars.put(GALNOFEN_ENVARS_SYSTEM_NAMESPACE, galnofenEnvar);
                        }
                    }

                    setEnvars(newEnvars);
                    store.save(envarsStoreKey, newEnvars.toString(), this);
                    if (hasLastGoodEnvars) {
                        log.d("Envars Update.");
                        envarCallback.onEnvarsUpdate();
                    } else {
                        log.d("Envars Loaded.");
                        envarCallback.onEnvarsLoaded();
                    }
                }
            }

        } catch (Exception e) {
            log.e(e);
        }
    }

    /**
     * Check if there's an entry under Namespace
     * @param namespace Namespace
     * @return True false
     */
    public boolean hasEnvarsWithName(String namespace) {
        // Same lookup as getJson, but any value under the name counts, not only objects.
        JSONObject envars = getEnvars();
        boolean result = false;
        if (!envars.has(namespace)) {
            try {
                result = envars.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE).optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE).has(namespace);
            } catch (Exception e) {
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Check if JSONObject exist in current envars
     * @param envarNamespace envar Namespace
     * @return True false
     */
    public boolean hasJson(final String envarNamespace) {
        JSONObject result = getEnvars().optJSONObject(envarNamespace);
        if (result == null) {
            JSONObject galnofen = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if (galnofen != null) {
                JSONObject plugins = galnofen.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                if (plugins != null) {
                    result = plugins.optJSONObject(envarNamespace);
                }
            }
        }
        return result != null;
    }

    /**
     * Loads stored or bundled envars, and fires onEnvarsLoaded only when they are non-empty.
     */
    @Override
    public void init() {
        try {
            loadEnvars();
            if (envars.get() != null) {
                if (envars.get().length() > 0) {
                    isEnvarsLoaded.set(true);
                    EnvarsLifecycleCallback envarCallback = callbackCenter.getCallback(EnvarsLifecycleCallback.class,
                            callbackCenter.getChannelManager().getSystemChannel(),
                            callbackCenter.getChannelManager().getDefaultChannel());
                    envarCallback.onEnvarsLoaded();
                }
                log.d("Envars started with: %s", envars);
            }
        } catch (GalnofenException e) {
            log.e(e);
        }
    }

    /**
     * Check is envars loaded
     * @return isEnvarsLoaded
     */
    public boolean isEnvarsLoadded() {
        return isEnvarsLoaded.get();
    }

    @Override
    public void onCallbackAdd(GalnofenCallback c) {
        // A lifecycle callback added after loading gets onEnvarsLoaded at once, so it does not
        // miss the event fired earlier.
        if (c instanceof EnvarsLifecycleCallback && isEnvarsLoadded()) {
            EnvarsLifecycleCallback envarCallback = (EnvarsLifecycleCallback) c;
            envarCallback.onEnvarsLoaded();
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback c) {
    }

    /**
     * Set envars in string format
     * @param envars
     * @throws GalnofenException
     */
    public void setEnvars(String envars) throws GalnofenException {
        try {
            // Invalid JSON is wrapped in GalnofenException and leaves the current envars unchanged.
            setEnvars(new JSONObject(envars));
        } catch (JSONException e) {
            throw new GalnofenException(e);
        }
    }

    /**
     * Set envars in JSONObject format
     * @param envars
     */
    public void setEnvars(JSONObject envars) {
        this.envars.set(envars);
    }

    /**
     * Explicitly requests updated envars from the server through the getEnvars api.
     */
    public void updateEnvars() {
        try {
            apiManager.execute(getApiMethod(), null);
        } catch (ApiException e) {
            log.d(e);
        }
    }
}
