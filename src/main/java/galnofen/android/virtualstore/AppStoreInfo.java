package galnofen.android.virtualstore;

import org.json.JSONObject;

/**
 * 
 * Provides the store's information about the product to be purchased.
 * 
 * Example:
 * {"currency":"USD","productTitle":"Sample Product","price":0.99}
 * 
 *
 */
public class AppStoreInfo {
	private JSONObject info;

	public AppStoreInfo(JSONObject info) {
		this.info = info;
	}

	/**
	 * Provides the localized price for the product specific to the user's locale.
	 * 
	 * 
	 * @return The localized price for the product specific to the user's locale.
	 *         For example: {@code 0.99}
	 */
	public double getPrice() {
		// A missing "price" key gives NaN from optDouble. Only a null info gives 0.
		return info != null ? info.optDouble("price") : 0;
	}

	/**
	 * Provides 3-letter ISO 4217 string representing the user's current currency.
	 * 
	 * 
	 * @return The currency ISO code. For example: {@code "USD"}
	 */
	public String getCurrency() {
		return info != null ? info.optString("currency") : null;
	}

	/**
	 * Gets the name of the product to be purchased.
	 * 
	 * 
	 * @return The name of the product to be purchased.
	 */
	public String getProductTitle() {
		return info != null ? info.optString("productTitle") : null;
	}
	
	/**
	 * Joins the currency code and the price with no separator, e.g. "USD" and 0.99 give "USD0.99".
	 * With no info this gives "0.0", because the currency is null and the price is 0.
	 */
	public String getPriceWithCurrency() {
		return (getCurrency()!=null?getCurrency():"") + getPrice();
	}
}
