// Stand-in for the ad SDK's purchase tracking (com.nativex.common.billingtracking.BillingCallback):
// sends one purchase as JSON through the in-tree InAppBillingRequest on a background thread.
package com.nativex.common.billingtracking;

import com.google.gson.Gson;
import com.nativex.common.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingCallback {

	public static void trackPurchase(String storeProductId, String storeTransactionId,
			String storeTransactionTimeUTC, float costPerItem, String currencyLocale, int quantity,
			String productTitle) {
		Map<String, Object> purchase = new LinkedHashMap<String, Object>();
		purchase.put("StoreProductId", storeProductId);
		purchase.put("StoreTransactionId", storeTransactionId);
		purchase.put("StoreTransactionTimeUTC", storeTransactionTimeUTC);
		purchase.put("CostPerItem", costPerItem);
		purchase.put("CurrencyLocale", currencyLocale);
		purchase.put("Quantity", quantity);
		purchase.put("ProductTitle", productTitle);
		final InAppBillingRequest request = new InAppBillingRequest();
		request.setJsonData(new Gson().toJson(purchase));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InAppBillingResponse response = (InAppBillingResponse) request.execute();
					Log.d("BillingCallback: purchase tracked: " + response.getResponse());
				} catch (Exception e) {
					Log.e("BillingCallback: purchase not tracked", e);
				}
			}
		}).start();
	}
}
