package galnofen.android.virtualstore;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

import galnofen.android.CargoSupport;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The ProductPackage holds a product package configured for the application.
 *
 */
public class ProductPackage implements Serializable, CargoSupport {
	private static final Logger log = new Logger(ProductPackage.class);
	/**
	 * Transient, as AppStoreInfo holds a JSONObject: a deserialized package has none until set.
	 */
	private transient AppStoreInfo appStoreInfo;
	private final String packageId;
	private final String rawCargo;
	/**
	 * Transient because JSONObject is not Serializable. After deserialization it is rebuilt from
	 * rawCargo.
	 */
	private transient JSONObject cargo;
	private final String description;
	private final String image;
	private final String name;
	/**
	 * The price string as configured in the dashboard. The store's localized price comes from
	 * getAppStoreInfo() instead.
	 */
	private final String price;
	private final ArrayList<ProductPackageBundle> productPackageBundles;
	private final boolean promotion;
	private long duration;


	public ProductPackage(
			String packageId, ArrayList<ProductPackageBundle> productPackageBundles, 
			String name, String description, 
			String price, String image, 
			int numberOfProducts, long duration,
			JSONObject cargo) {
		this.packageId = packageId;
		this.productPackageBundles = productPackageBundles;
		this.name = name;
		this.description = description;
		this.price = price;
		this.image = image;
		this.cargo = cargo;
		this.rawCargo = cargo == null ? null : cargo.toString();
		// True for more than one product, e.g. 2 gives true, while 1 or 0 gives false.
		this.promotion = numberOfProducts > 1;
		// Starts null, so getAppStoreInfo() returns null until setAppStoreInfo is called.
		setAppStoreInfo(null);
		this.duration = duration;
	}
	
	/**
	 * Provides the store's information about the product to be purchased.
	 * 
	 * Example:
	 * {"currency":"USD","productTitle":"Sample Product","price":0.99}
	 * 
	
	 * @return the value of the AppStoreInfo.
	 */
	public AppStoreInfo getAppStoreInfo() {
		return appStoreInfo;
	}

	/**
	 * Gets the cargo object configured in the dashboard. This is an optional field. 
	 * 
	 * @return the cargo.
	 */
	public JSONObject getCargo() {
		if (cargo == null && rawCargo != null) {
			try {
				cargo = new JSONObject(rawCargo);
			} catch (JSONException e) {
				log.d(e);
			}
		}
		return cargo;
	}

	/**
	 * Gets the description of the price package configured in the dashboard.
	 * @return description of price package
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the duration passed to the constructor. Nothing in this class changes it afterwards.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Gets the URI to the image of the price package configured in the dashboard.
	 * @return URI to the image of the price package
	 */
	public Uri getImage() {
		// Returns null when Uri.parse throws. The error is only logged.
		Uri uri = null;
		try {
			uri = Uri.parse(image);
		}
		catch (Exception e) {
			log.d("Error : can not parse uri :" + image);
		}
		return uri;
	}

	/**
	 * Gets the name of the price package configured in the dashboard.
	 * @return name of the price package
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the ID of the price package.
	 * @return ID of the price package.
	 */
	public String getPackageId() {
		return packageId;
	}


	/**
	 * Gets the price value of the package as configured in the dashboard. 
	 * @return the price value of the package as configured in the dashboard.
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * Gets the list of product bundles available in this package.
	 * 
	 * @return the list of product bundles
	 */
	public ArrayList<ProductPackageBundle> getProductPackageBundles() {
		// Returns the stored list itself, so changes made by a caller affect this package.
		return productPackageBundles;
	}

	/**
	 * True only when the package was built with more than one product.
	 */
	public boolean isPromotion() {
		return promotion;
	}
	
	/**
	 * Sets the AppStoreInfo of the package.
	 * 
	 * @param appStoreInfo the appStoreInfo to set
	 */
	public void setAppStoreInfo(AppStoreInfo appStoreInfo) {
		this.appStoreInfo = appStoreInfo;
	}
}
