package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Callback telling listeners when the virtual store module becomes ready or not ready.
 */
public interface VirtualStoreModuleLifeCycleCallback extends GalnofenCallback {
    public void onVirtualStoreNotReady();

    public void onVirtualStoreReady();
}
