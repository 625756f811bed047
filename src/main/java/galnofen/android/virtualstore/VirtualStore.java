package galnofen.android.virtualstore;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;

/**
 * 
 * Entry point for in-app purchases through the virtual store module.
 * 
 *
 */
public class VirtualStore {

	private static Logger log = new Logger(VirtualStore.class);

	/**
	 * This method initiate checking of all active subscriptions.
	 * 
	 * @see SubscriptionStatusCallback
	 */
	public static void checkSubscriptions() {	
		// Like every entry point here, this only logs when Galnofen is not ready or the application
		// is not authorized. Results arrive through callbacks, not return values.
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
			
				module.checkSubscriptions();
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * Throws ModuleNotFoundException when the module is absent, and ClassCastException when the
	 * registered module has another type.
	 */
	private static VirtualStoreModule getModule() throws ModuleNotFoundException, ClassCastException {
		return Galnofen.getInstance().getModule(VirtualStoreModule.class);
	}
	
	/**
	 * This is to purchase a product package by providing an identifier.
	 * 
	 * @param appStoreSkuId identifier of the item to purchase
	 * @param activity current activity
	 */
	public static void purchase(String appStoreSkuId, Activity activity){
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
				
				// The outcome reaches ProductPurchaseStatusCallback.
				module.purchase(appStoreSkuId, activity);
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}
	
	/**
	 * This is to purchase product package
	 * 
	 * @param pkg the product package getting from calling queryProductPackages()
	 * @param activity current activity
	 * @see ProductPackage
	 * @see VirtualStore#queryProductPackages(String...)
	 */
	public static void purchase(ProductPackage pkg, Activity activity){
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
				
				// The package is expected to come from queryProductPackages().
				module.purchase(pkg, activity);
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * This is to load ProductPackage from Server
	 * 
	 * @param packageIds one or more product package ids
	 * @see ProductPackage
	 * @see VirtualStoreCallback
	 */
	public static void queryProductPackages(String... packageIds) {
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
				
				// Results arrive through VirtualStoreCallback.onProductPackagesQueryComplete or
				// onProductPackagesQueryFail.
				module.queryProductPackages(packageIds);
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}
	
	/**
	 * This is to load Product from Server
	 * 
	 * @param productIds one or more product ids
	 * @see Product
	 * @see VirtualStoreCallback
	 */
	public static void queryProducts(String... productIds){
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
				
				// Results arrive through VirtualStoreCallback.onProductsQueryComplete or
				// onProductsQueryFail.
				module.queryProducts(productIds);
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * This method is for restoring all completed product purchases for the current user.
	 * 
	 * @see ProductPurchaseStatusCallback
	 */
	public static void restore() {
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				VirtualStoreModule module = getModule();
			
				// Results arrive through ProductPurchaseStatusCallback.onProductRestoreComplete or
				// onProductRestoreFail.
				module.restore();
			}
			else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}
	
}
