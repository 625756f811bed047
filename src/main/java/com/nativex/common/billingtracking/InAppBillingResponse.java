package com.nativex.common.billingtracking;

import com.google.gson.Gson;
import com.nativex.common.Log;
import com.nativex.common.Response;

public class InAppBillingResponse extends Response {
	
	/**
	 * Returns null when parsing throws; the exception is logged rather than passed to the caller.
	 */
	public InAppPurchaseResponseData getResponseObject() {
		InAppPurchaseResponseData r = null;
		try {
			final Gson g = new Gson();
			r = g.fromJson(this.getResponse(), InAppPurchaseResponseData.class);
		} catch (Exception ex) {
			Log.e("InAppBillingResponse: Caught unexpected exception in getRespnseObject()", ex);
		}
		return r;
	}

}
