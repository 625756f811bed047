/*
 * Common base for in-app purchase plugins. It maps between the app's own SKUs and app-store SKUs
 * using the "mappings" entry under "sku" in the plugin envars. It tracks purchases in a shared map
 * keyed by request or transaction id. prepareIap resolves the store SKU and saves the transaction,
 * then either moves it to Checkout or reports failure to the purchase's listener.
 * updateProductDetails either reports cached package details or calls the subclass's
 * updateSkuDetails.
 */
package galnofen.android.virtualstore.impl.plugin;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.VirtualStoreIapAppStoreSkuNotAvailableException;
import galnofen.android.virtualstore.VirtualStoreIapPaymentNotAllowedException;
import galnofen.android.virtualstore.impl.callback.SubscriptionCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStorePackagesUpdateCallback;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPurchaseListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin {

	private static final String KEY_SKU = "sku";
	private static final String KEY_SKU_MAPPINGS = "mappings";
	protected static final String KEY_CACHE = "skProductCache";
	
	/**
	 * Request ids from addIapRequest and transaction ids from loadIapPurchases share this one map.
	 * The reference is never replaced within this class, so every accessor works on the same
	 * HashMap.
	 */
	private AtomicReference<HashMap<String, IapPurchase>> iapPurchases = new AtomicReference<HashMap<String, IapPurchase>>(
			new HashMap<String, IapPurchase>());
	/**
	 * Subclasses set this once package details are fetched. updateProductDetails skips refetching
	 * only when both this flag and the skProductCache envar are true.
	 */
	protected boolean isPackagesDetailsCached = false;
	private Logger logger = new Logger(BaseIapPlugin.class);

	protected void addIapRequest(String requestId, IapPurchase purchase) {
		iapPurchases.get().put(requestId, purchase);
	}

	@Override
	public void confirmPurchase(IapTransaction transaction) {

	}

	/**
	 * If the module lookup throws, the exception is logged and an empty list is returned.
	 */
	protected ArrayList<ProductPackage> getAllProductPackages(){
		ArrayList<ProductPackage> packages = new ArrayList<ProductPackage>();
		try {
			packages = VirtualStoreModule.getModule().getProductPackages();	
		} catch (Exception e) {
			logger.d(e);
		}
		return packages;
	}

	/**
	 * Reverse lookup: returns the first app SKU that reverseMap yields for appStoreSku, or null
	 * when it yields none.
	 */
	public String getAppSku(String appStoreSku) {
		JSONObject skuJSON = getEnvars().optJSONObject(KEY_SKU);
		Mappings appStoreToSkuMappings = new Mappings(skuJSON, KEY_SKU_MAPPINGS);
		ArrayList<String> appSkuKeys = new ArrayList<String>();
		appSkuKeys = appStoreToSkuMappings.reverseMap(appStoreSku, appSkuKeys);
		if (appSkuKeys.size() > 0) {
			return appSkuKeys.get(0);
		} else {			
			return null;
		}
	}

	public String getAppStoreSku(String appSku) {
		JSONObject skuJSON = getEnvars().optJSONObject(KEY_SKU);
		Mappings skuToAppStoreMappings = new Mappings(skuJSON, KEY_SKU_MAPPINGS);
		return skuToAppStoreMappings.map(appSku);
	}

	/**
	 * Prefers the store SKU already on the transaction; a null or empty one falls back to mapping
	 * the transaction's app SKU, which may itself give null.
	 */
	protected String getAppStoreSku(IapPurchase purchase) {
		IapTransaction transaction = purchase.getIapTransaction();
		String appStoreSku = transaction.getAppStoreSku();
		String sku = transaction.getAppSku();

		if (appStoreSku == null || appStoreSku.equals("")) {
			appStoreSku = getAppStoreSku(sku);
		}
		return appStoreSku;
	}

	protected IapPurchase getIapPurchase(String requestId) {
		return iapPurchases.get().get(requestId);
	}
	
	protected Map<String, IapPurchase> getIapPurchaseMap() {
		return iapPurchases.get();
	}

	/**
	 * Splits a string like "$4.99" into {"$", "4.99"}: index counts characters up to the first
	 * digit, and the rest must parse as a double. "USD12" gives {"USD", "12"}, and "3.50" gives an
	 * empty currency. The result is null for null input, and for input with no digit, because the
	 * empty tail fails parseDouble. It is also null when the tail is not a plain number, as in
	 * "$1,299.00".
	 */
	protected String[] getPriceAndCurrency(String priceAndCurrencyAmount) {
		if (priceAndCurrencyAmount != null) {
			// Currency prefix ends at the first digit
			int index = 0;
			char[] chars = priceAndCurrencyAmount.toCharArray();
			for (char c : chars) {
				String num = String.valueOf(c);
				try {
					Integer.parseInt(num);
					break;
				} catch (NumberFormatException ignore) {
				}
				index++;
			}
			try {
				String priceAmountStr = priceAndCurrencyAmount.substring(index);
				Double.parseDouble(priceAmountStr);
				String currency = "";
				if (index > 0) 
					currency = priceAndCurrencyAmount.substring(0, index);
				String[] priceAndCurrencyResults = { currency, priceAmountStr };
				return priceAndCurrencyResults;
			} catch (Exception e) {

			}
		}
		return null;
	}
	
	/**
	 * Returns null, after logging, when the module or the package cannot be obtained.
	 */
	protected ProductPackage getProductPackage(String packageId){
		ProductPackage productPackage = null;
		try {
			productPackage = VirtualStoreModule.getModule().getProductPackage(packageId);
		} catch (Exception e) {
			logger.d(e);
		}
		return productPackage;
	}

	/**
	 * Both callback getters look up callbacks on the callback center's system channel.
	 */
	protected SubscriptionCallback getSubscriptionCallback() {
		return getCallbackCenter()
				.getCallback(SubscriptionCallback.class, getCallbackCenter()
						.getChannelManager().getSystemChannel());
	}
	
	protected VirtualStorePackagesUpdateCallback getVirtualStorePackagesUpdateCallback(){
		return getCallbackCenter().getCallback(VirtualStorePackagesUpdateCallback.class, getCallbackCenter().getChannelManager().getSystemChannel());
	}

	/**
	 * True when the envar mappings yield a store SKU for sku.
	 */
	public boolean hasSku(String sku) {
		return getAppStoreSku(sku) != null;
	}

	@Override
	public void init() {

	}

	protected boolean isPackageAvailable(String packageName) {
		boolean isAvailable = false;
		Context context = getGalnofenContext().getContext();
		PackageManager packageManager = context.getPackageManager();

		try {
			// getApplicationInfo throws when the package is not installed, which leaves the result
			// false.
			packageManager.getApplicationInfo(packageName, 0);
			isAvailable = true;
		} catch (Exception ignore) {
		}

		return isAvailable;
	}

	protected boolean isSkuMappingsAvailable() {
		try {
			// Unlike the other SKU lookups, getJSONObject throws when the sku entry is missing,
			// giving false. Otherwise the result is true only if at least one mapping key exists.
			JSONObject skuJson = getEnvars().getJSONObject(KEY_SKU);
			Mappings skuMappings = new Mappings(skuJson, KEY_SKU_MAPPINGS);
			return (skuMappings.getAllKeys().size() > 0);
		} catch (JSONException e) {
			logger.d(e);
			return false;
		}
	}

	/**
	 * Keys each stored purchase by transaction id, so a later purchase replaces an earlier one
	 * with the same id. A missing module is logged and leaves the map unchanged.
	 */
	protected synchronized void loadIapPurchases(String packageId) {
		try {
			for (IapPurchase purchase : VirtualStoreModule.getModule()
					.getIapPurchases(packageId)) {
				iapPurchases.get().put(
						purchase.getIapTransaction().getTransactionId(),
						purchase);
			}
		} catch (ModuleNotFoundException ignore) {
			logger.d(ignore);
		}
	}

	/**
	 * Returns true only when a store SKU is found and isPurchaseReady holds. Each failure path
	 * records an SDK error on the transaction and calls onIapFailed before returning false.
	 */
	protected boolean prepareIap(IapPurchase purchase) {
		IapPurchaseListener listener = purchase.getIapPurchaseListener();
		IapTransaction transaction = purchase.getIapTransaction();
		String appStoreSku = getAppStoreSku(purchase);
		if (appStoreSku == null) {
			transaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_SKU);
			listener.onIapFailed(purchase,
					new VirtualStoreIapAppStoreSkuNotAvailableException(
							"no appStore sku"));
			return false;
		}

		// The resolved SKU is saved before the readiness check, so it persists even when the
		// purchase then fails as unavailable.
		transaction.setAppStoreSku(appStoreSku);
		purchase.getManager().getIapStore().save(transaction);
		if (isPurchaseReady()) {
			purchase.getIapTransaction().setTransactionState(
					IapTransaction.TransactionState.Checkout);
			// Saved again so the stored transaction carries the Checkout state.
			purchase.getManager().getIapStore().save(transaction);
			return true;

		} else {
			transaction.setSdkError(IapTransaction.SDK_ERROR.IAP_NOT_AVAILABLE);
			listener.onIapFailed(purchase,
					new VirtualStoreIapPaymentNotAllowedException(
							"Iap is not available"));
			return false;
		}
	}

	protected void removeIapRequest(String requestId) {
		iapPurchases.get().remove(requestId);
	}

	@Override
	public void updateProductDetails() {
		// optBoolean gives false when skProductCache is absent, so without that envar the details
		// are refetched on every call.
		boolean isCached = getEnvars().optBoolean(KEY_CACHE);
		if (isCached) {
			if (isPackagesDetailsCached) {
				getVirtualStorePackagesUpdateCallback().onPackagesUpdateSuccess();
			} else {
				updateSkuDetails();
			}
		} else {
			updateSkuDetails();
		}
	}
	
	protected abstract void updateSkuDetails();

}
