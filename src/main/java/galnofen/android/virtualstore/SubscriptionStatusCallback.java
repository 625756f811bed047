package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Receives the result of VirtualStore.checkSubscriptions(): either the subscription packages or
 * the error.
 */
public interface SubscriptionStatusCallback extends GalnofenCallback {
	/**
	 * This callback is invoked when a subscription checking request is successful.
	 * 
	 * @param packageList Subscription product packages
	 */
	public void onSubscriptionCheckComplete(List<ProductPackage> packageList);
	
	/**
	 * This callback is invoked when a subscription checking operation fails.
	 * 
	 * @param ex Exception Object
	 */
	public void onSubscriptionCheckFail(VirtualStoreException ex);
}
