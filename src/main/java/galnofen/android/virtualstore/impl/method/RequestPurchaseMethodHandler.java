/*
 * Serves the "requestPurchase" method. Every entry point (event, push, server and web) funnels
 * into handleWebInvoke, which reads packageId and asks the module to purchase it from the current
 * activity. Only web invocations carry a callback id, so only they can trigger the registered
 * "dismiss" handler afterwards.
 */
package galnofen.android.virtualstore.impl.method;

import android.app.Activity;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class RequestPurchaseMethodHandler implements MethodHandler{

	private final VirtualStoreModule module;
	private final GalnofenServices galnofenServices;
	
	public RequestPurchaseMethodHandler(VirtualStoreModule module, GalnofenServices galnofenServices){
		this.module = module;
		this.galnofenServices = galnofenServices;
	}
	@Override
	public String getMethod() {
		return "requestPurchase";
	}

	@Override
	public void handleEventInvoke(String method, JSONObject params) {
		// Non-web entry points pass a null callback id, so the dismiss step is skipped for them.
		handleWebInvoke(params, null);		
	}

	@Override
	public void handlePushInvoke(JSONObject params) {
		handleWebInvoke(params, null);	

	}

	@Override
	public void handleServerInvoke(JSONObject request) {
		handleWebInvoke(request, null);

	}

	@Override
	public void handleWebInvoke(JSONObject params, String callbackId) {
		// Null params or a missing packageId key end the call with no purchase and no dismiss.
		if(params != null && params.has("packageId")){
			String packageId = params.optString("packageId", null);
			
			if(packageId != null){
				Activity currentActivity = galnofenServices.getActivityLifecycleHandler().getCurrentActivity(); 
				
				try {
					// A failed purchase is only logged at debug level, and the dismiss below still
					// runs afterwards.
					module.purchase(packageId,currentActivity);
				} catch (GalnofenException e) {	
					Logger.getLogger(getClass()).d(e);
				}
				
				//A request purchase should dismiss the calling view
				MethodHandler dismissHandler = galnofenServices.getMethodHandlerRegistry().getMethodHandler("dismiss");			
				if(dismissHandler != null && callbackId != null){
					dismissHandler.handleWebInvoke(new JSONObject(), callbackId);
				}
			}
		}
		
	}

}
