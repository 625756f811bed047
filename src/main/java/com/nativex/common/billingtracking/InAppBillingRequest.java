/*
 * Sets up a POST to the in-app purchase tracking endpoint, with a JSON string given through
 * setJsonData as the body. generateRequest copies that string into the request, and
 * InAppBillingResponse handles the reply.
 */
package com.nativex.common.billingtracking;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;

public class InAppBillingRequest extends Request {

	private String inAppBillingJsonRequest = null;
	
	public InAppBillingRequest() {
		super();
		setHttpAction(HTTP_ACTION.POST);
		setRequestType("InAppBillingRequest");
		setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/InAppPurchase/Put"));
	}

	@Override
	public void generateRequest() {
		setRequest(inAppBillingJsonRequest);

	}

	@Override
	public Response generateResponse() {
		return new InAppBillingResponse();
	}

	@Override
	public boolean shouldExecute() {
		// Until setJsonData has been given a non-null string, the request is held back rather than
		// sent with an empty body.
		return (inAppBillingJsonRequest != null);
	}
	
	public void setJsonData(final String json) {
		inAppBillingJsonRequest = json;
	}

}
