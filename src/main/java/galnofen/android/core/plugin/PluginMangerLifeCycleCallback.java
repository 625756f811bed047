/*
 * A single hook without arguments, so listeners must query the manager themselves to see what
 * changed.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when the PluginManager has loaded or reloaded its plugins.
 */
public interface PluginMangerLifeCycleCallback extends GalnofenCallback {
    void onPluginManagerUpdated();
}
