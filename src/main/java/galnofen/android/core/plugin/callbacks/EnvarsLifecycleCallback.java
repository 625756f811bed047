/*
 * PluginManager implements both hooks the same way, by reloading its eager plugins.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when envars are first loaded and when they are updated.
 */
public interface EnvarsLifecycleCallback extends GalnofenCallback {
    void onEnvarsLoaded();

    void onEnvarsUpdate();
}
