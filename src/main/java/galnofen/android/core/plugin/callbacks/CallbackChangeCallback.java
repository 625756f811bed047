/*
 * Both hooks receive the added or removed callback itself, so a listener can tell which one
 * changed.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when a callback is added to or removed from a channel it listens on.
 */
public interface CallbackChangeCallback extends GalnofenCallback {
    void onCallbackAdd(GalnofenCallback callback);

    void onCallbackRemove(GalnofenCallback callback);
}
