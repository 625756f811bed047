/*
 * Declares the contract a store plugin implements for in-app billing: reporting store info per
 * item and readiness, starting, confirming and restoring purchases, and refreshing product details
 * and subscriptions.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.virtualstore.AppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapTransaction;

public interface IapPlugin extends Plugin {
	AppStoreInfo getAppStoreInfo(String itemId);
	boolean isPurchaseReady();
	void requestPurchase(IapPurchase iap);
	void confirmPurchase(IapTransaction activeTransaction);
	void updateProductDetails();
	void checkSubscriptions();
	void restorePurchase(IapRestore iap);
}
