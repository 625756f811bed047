package galnofen.android.virtualstore;

import java.util.ArrayList;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Receives the results of VirtualStore.queryProducts and queryProductPackages. Each query reports
 * through its own Complete or Fail method.
 */
public interface VirtualStoreCallback extends GalnofenCallback {
	
	/**
	 * This callback is invoked when a virtual store Product query is successful.
	 * 
	 * @param products List of successfully queried products
	 */
	public void onProductsQueryComplete(ArrayList<Product> products);
	
	/**
	 * This callback is invoked when a virtual store Product query fails.
	 * 
	 * @param ex VirtualStoreException Object
	 */
	public void onProductsQueryFail(VirtualStoreException ex);
	
	
	/**
	 * This callback is invoked when a virtual store ProductPackage query is successful.
	 *
	 * @param packages List of successfully queried packages
	 */
	public void onProductPackagesQueryComplete(ArrayList<ProductPackage> packages);
	
	/**
	 * This callback is invoked when a virtual store ProductPackage query fails.
	 *
	 * @param ex VirtualStoreException Object
	 */
	public void onProductPackagesQueryFail(VirtualStoreException ex);
}
