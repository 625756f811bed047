/*
 * Callback contract for the outcome of one purchase request: canceled, failed with an exception,
 * or succeeded.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.virtualstore.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapPurchase;

public interface IapPurchaseListener {
	void onIapCanceled(IapPurchase iap);
	void onIapFailed(IapPurchase iap, VirtualStoreException exception);
	void onIapSuccess(IapPurchase request);
}
