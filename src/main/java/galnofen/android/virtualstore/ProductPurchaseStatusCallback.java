package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Receives purchase and restore outcomes. PostPurchaseProcessor delivers a pending success only
 * while a callback of this type is registered; otherwise the transaction stays queued.
 */
public interface ProductPurchaseStatusCallback extends GalnofenCallback {

	/**
	 * This callback is invoked when a product purchase is successful.
	 * 
	 * @param pack product packages that is purchased
	 */
	public void onProductPurchaseComplete(ProductPackage pack);
	

	/**
	 * This callback is invoked when user cancels a product purchase.
	 * 
	 * @param pack product packages that is canceled
	 */
	public void onProductPurchaseCancel(ProductPackage pack);

	/**
	 * This callback is invoked when a product purchase fails.
	 * 
	 * @param pack product packages that is failed
	 * @param error Error
	 */
	public void onProductPurchaseFail(ProductPackage pack, VirtualStoreException error);
	
	/**
	 * This callback is invoked on a query of restoring all completed product purchases is successful.
	 * 
	 * @param packages List of complete product packages
	 */
	public void onProductRestoreComplete(List<ProductPackage> packages);
	
	/**
	 * This callback is invoked on a query of restoring all completed product purchases is fail.
	 * 
	 * @param error Error
	 */
	public void onProductRestoreFail(VirtualStoreException error);

}
