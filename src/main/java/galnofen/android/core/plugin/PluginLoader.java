/*
 * Instantiates one plugin from its metadata when run, wires it to the plugin context, and
 * initialises it only if its envars enable it. The outcome is read afterwards: getPlugin and
 * pluginLoaded after success, getError after a failure.
 */
package galnofen.android.core.plugin;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader<T extends Plugin> implements Runnable {
    private static Logger log = new Logger(PluginLoader.class);
    private final PluginMetadata metadata;

    private final PluginContext context;
    private T plugin;
    private boolean isDone;
    private Throwable exception;

    public PluginLoader(PluginMetadata metadata, PluginContext context) {
        this.metadata = metadata;

        this.context = context;
    }

    /**
     * Uses the namespace section when present. A system plugin without one falls back to its
     * default envars, and null or throwing defaults give an empty object, so the result is never
     * null.
     */
    private JSONObject getPluginEnvars(Plugin plgn) {
        Envars envars = context.getEnvars();
        JSONObject ret = envars.getJson(plgn.getMetadata().getEnvarsNamespace());
        if (!envars.hasJson(plgn.getMetadata().getEnvarsNamespace()) && plgn instanceof SystemPlugin) {
            ret = null;
            try {
                ret = ((SystemPlugin) plgn).getDefaultEnvars();
            } catch (JSONException e) {}
        }
        return (ret == null) ? new JSONObject() : ret;
    }

    private void load() {
        try {
            Object instance = metadata.getPluginClass().getConstructor().newInstance();
            if (Plugin.class.isInstance(instance)) {
                final Plugin loadedPlugin = (Plugin) instance;
                // Context comes before metadata, and both come before the enabled check, which
                // reads the metadata's namespace and the context's envars.
                loadedPlugin.setPluginContext(context);
                loadedPlugin.setMetadata(metadata);
                if (isPluginEnabled(loadedPlugin)) {
                    loadedPlugin.init();
                    // Plugins that are also GalnofenCallback receive callbacks on the system
                    // channel.
                    if (loadedPlugin instanceof GalnofenCallback) {
                        context.getGalnofenServices().getCallbackCenter().addCallback((GalnofenCallback) loadedPlugin, context.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
                    }
                    // Publishing the plugin and isDone only after init means a disabled plugin
                    // leaves both unset, with no error recorded.
                    this.plugin = (T) loadedPlugin;
                    isDone = true;
                }
            } else {
                throw new GalnofenException("Plugin is not a subclass of interface " + Plugin.class.getName());
            }
        } catch (final Throwable e) {
            // Any failure, including one thrown by init, is kept for getError and leaves the
            // plugin unset.
            log.d(new GalnofenException(e));
            this.exception = e;
        }

    }

    public Throwable getError() {
        return exception;
    }

    public T getPlugin() {
        return plugin;
    }

    /**
     * Non-system plugins need envars under their namespace; then "enabled" decides, defaulting to
     * true, so {} enables and {"enabled":false} disables.
     */
    public boolean isPluginEnabled(Plugin plgn) {
        boolean ret = false;
        boolean envarsExisted = context.getEnvars().hasEnvarsWithName(plgn.getMetadata().getEnvarsNamespace());
        if(plgn instanceof SystemPlugin){
            envarsExisted = true;
        }

        if(envarsExisted){
            ret = getPluginEnvars(plgn).optBoolean("enabled", true);
        }

        return ret;
    }

    public boolean pluginLoaded() {
        return isDone;
    }

    @Override
    public void run() {
        load();
    }
}
