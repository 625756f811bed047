// Stand-in for the ad SDK's purchase record (com.nativex.common.billingtracking.BillingInputs):
// the values MonetizationManager.trackInAppPurchase hands on.
package com.nativex.common.billingtracking;

public class BillingInputs {
	private String storeProductId;
	private String storeTransactionId;
	private String storeTransactionTimeUTC;
	private float costPerItem;
	private String currencyLocale;
	private int quantity;
	private String productTitle;

	public String getStoreProductId() {
		return storeProductId;
	}

	public String getStoreTransactionId() {
		return storeTransactionId;
	}

	public String getStoreTransactionTimeUTC() {
		return storeTransactionTimeUTC;
	}

	public float getCostPerItem() {
		return costPerItem;
	}

	public String getCurrencyLocale() {
		return currencyLocale;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setStoreProductId(String storeProductId) {
		this.storeProductId = storeProductId;
	}

	public void setStoreTransactionId(String storeTransactionId) {
		this.storeTransactionId = storeTransactionId;
	}

	public void setStoreTransactionTimeUTC(String storeTransactionTimeUTC) {
		this.storeTransactionTimeUTC = storeTransactionTimeUTC;
	}

	public void setCostPerItem(float costPerItem) {
		this.costPerItem = costPerItem;
	}

	public void setCurrencyLocale(String currencyLocale) {
		this.currencyLocale = currencyLocale;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
}
