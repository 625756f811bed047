/*
 * Parses the raw reply text with Gson into InAppPurchaseResponseData. Any exception thrown while
 * parsing is logged and swallowed, so callers get null and must check for it.
 */
package com.nativex.common.billingtracking;

import com.google.gson.Gson;
import com.nativex.common.Log;
import com.nativex.common.Response;

public class InAppBillingResponse extends Response {
	
	public InAppPurchaseResponseData getResponseObject() {
		InAppPurchaseResponseData data = null;
		try {
			final Gson gson = new Gson();
			data = gson.fromJson(this.getResponse(), InAppPurchaseResponseData.class);
		} catch (Exception ex) {
			Log.e("InAppBillingResponse: Caught unexpected exception in getRespnseObject()", ex);
		}
		return data;
	}

}
