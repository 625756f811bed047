package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.VirtualStoreException;

/**
 * Callback for a packages update. Success takes no arguments, and failure receives a
 * VirtualStoreException.
 */
public interface VirtualStorePackagesUpdateCallback extends GalnofenCallback {
    public void onPackagesUpdateSuccess();

    public void onPackagesUpdateFail(VirtualStoreException e);
}
