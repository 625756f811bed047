/*
 * Returns the names of all plugins of a given type, one per next call, in the order the plugin
 * manager listed them. It returns null once they are used up, so each selector can be walked
 * through only once.
 */
package galnofen.android.core.mediation;

import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

public class BroadcastSelector<T extends Plugin> implements Selector {

    private static final Logger log = new Logger(BroadcastSelector.class);

    private LinkedList<Plugin> plugins;

    public BroadcastSelector(PluginManager pluginManager, Class<T> clazz) {
        try {
            plugins = pluginManager.getPlugins(clazz);
        } catch (GalnofenException e) {
            // A failed lookup is logged at debug level and leaves the selector empty, so the first
            // next call returns null.
            log.d(e);
            plugins = new LinkedList<Plugin>();
        }
    }

    @Override
    public String next() {
        Plugin plugin = plugins != null && plugins.size() > 0 ? plugins.remove(0) : null;
        return plugin != null ? plugin.getName() : null;
    }

}
