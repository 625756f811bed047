/*
 * Callback pair for a subscription check. Success receives an IapSubscriptionCheck holding the
 * collected skus, and failure receives a VirtualStoreException.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;

public interface SubscriptionCallback extends GalnofenCallback {
    public void onCheckSuccess(IapSubscriptionCheck iapSubcriptionCheck);
    public void onCheckFail(VirtualStoreException e);
}
