/*
 * init builds the plugin context and discovery and then runs the first load; it must come before
 * getPlugin or getPlugins, since both use pluginDiscovery. Every method that touches the plugins
 * map is synchronized on this manager, so eager loads, lazy lookups and envars-driven reloads
 * don't interleave. Failures during eager loads and interface lookups are logged and skipped,
 * while getPlugin passes its error on. Each eager pass ends by calling onPluginManagerUpdated
 * outside the lock.
 */
package galnofen.android.core.plugin;

import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

/**
 * Loads the plugins that the envars name, among the classes GalnofenDiscovery found. System and
 * preload plugins load at init and again whenever envars load or update; any other plugin loads
 * when it is first asked for, by alias or by interface. Loaded plugins are kept by alias; a
 * disabled plugin is not kept, so it is looked at again on the next request.
 */
public class PluginManager implements EnvarsLifecycleCallback {
    private static final Logger log = new Logger(PluginManager.class);

    private final GalnofenContext galnofenContext;
    private final GalnofenServices galnofenServices;
    private final GalnofenDiscovery galnofenDiscovery;
    /**
     * Keyed by alias (getPluginName). Entries are never removed, so a loaded plugin stays kept
     * across reloads.
     */
    private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
    private PluginContext pluginContext;
    /**
     * Null until init runs; reload takes a null discovery to mean the manager is not initialized.
     */
    private PluginDiscovery pluginDiscovery;

    public PluginManager(GalnofenContext galnofenContext, GalnofenServices galnofenServices, GalnofenDiscovery galnofenDiscovery) {
        this.galnofenContext = galnofenContext;
        this.galnofenServices = galnofenServices;
        this.galnofenDiscovery = galnofenDiscovery;
    }

    public void init() throws GalnofenException {
        pluginContext = new PluginContext(galnofenContext, galnofenServices);
        pluginDiscovery = new PluginDiscovery(pluginContext, galnofenDiscovery);
        load();
    }

    /**
     * Discovers what the envars now name, loads the system and preload plugins not loaded yet,
     * then tells PluginMangerLifeCycleCallback listeners on the system and default channels.
     */
    private void load() throws GalnofenException {
        // getPlugin and getPlugins, synchronized on the same monitor, cannot run while discovery
        // is being refreshed. The nested load(metadata) call re-enters this monitor.
        synchronized (this) {
            pluginDiscovery.discover();
            // System plugins are queued ahead of preload plugins, so they load first.
            LinkedList<PluginMetadata> eager = new LinkedList<PluginMetadata>(pluginDiscovery.getSystemPlugins());
            eager.addAll(pluginDiscovery.getPreloadPlugins());
            for (PluginMetadata metadata : eager) {
                try {
                    // A failed plugin is logged and the rest still load. A disabled one yields
                    // null and is not kept.
                    load(metadata);
                } catch (GalnofenException e) {
                    log.d(e);
                }
            }
        }
        // Runs after the synchronized block, so the manager's lock is not held while listeners
        // run.
        CallbackCenter callbackCenter = galnofenServices.getCallbackCenter();
        ((PluginMangerLifeCycleCallback) callbackCenter.getCallback(PluginMangerLifeCycleCallback.class,
                callbackCenter.getChannelManager().getSystemChannel(),
                callbackCenter.getChannelManager().getDefaultChannel())).onPluginManagerUpdated();
    }

    /**
     * Returns the kept plugin, or loads it. Null when the plugin is disabled; a plugin whose
     * construction or init threw gives that error.
     */
    private synchronized Plugin load(PluginMetadata metadata) throws GalnofenException {
        // A kept plugin is returned as is, so a later reload does not construct or init it again.
        Plugin plugin = plugins.get(metadata.getPluginName());
        if (plugin == null) {
            PluginLoader<Plugin> loader = new PluginLoader<Plugin>(metadata, pluginContext);
            // The loader runs synchronously. When it neither loaded nor recorded an error, plugin
            // stays null and nothing is kept, so the next request tries again.
            loader.run();
            if (loader.pluginLoaded()) {
                plugin = loader.getPlugin();
                plugins.put(metadata.getPluginName(), plugin);
                log.d("plugin loaded: %s", metadata.getPluginName());
            } else if (loader.getError() != null) {
                throw new GalnofenException(loader.getError());
            }
        }
        return plugin;
    }

    /**
     * The plugin known by this alias, or null when no envars name it or it is disabled.
     */
    public synchronized Plugin getPlugin(String alias) throws GalnofenException {
        PluginMetadata metadata = pluginDiscovery.getMetadataByName(alias);
        // An alias that discovery doesn't know returns null without an error.
        return metadata == null ? null : load(metadata);
    }

    /**
     * Every enabled plugin that declares the interface, loading those not loaded yet.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E> LinkedList<E> getPlugins(Class<? extends E> pluginInterface) throws GalnofenException {
        LinkedList<E> ret = new LinkedList<E>();
        // Each failure is logged and skipped, so the list holds only plugins that loaded. The cast
        // is unchecked, so an element of the wrong type would fail only where the caller uses it.
        for (PluginMetadata metadata : pluginDiscovery.getPluginsByInterface(pluginInterface)) {
            try {
                Plugin plugin = load(metadata);
                if (plugin != null) {
                    ret.add((E) plugin);
                }
            } catch (GalnofenException e) {
                log.d(e);
            }
        }
        return ret;
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    @Override
    public void onEnvarsLoaded() {
        reload();
    }

    @Override
    public void onEnvarsUpdate() {
        reload();
    }

    /**
     * Envars that load or change may name new plugins. Before init there is nothing to reload.
     */
    private void reload() {
        if (pluginDiscovery != null) {
            try {
                load();
            } catch (GalnofenException e) {
                // Logged rather than thrown, because the envars callback methods declare no
                // checked exceptions.
                log.e(e);
            }
        }
    }
}
