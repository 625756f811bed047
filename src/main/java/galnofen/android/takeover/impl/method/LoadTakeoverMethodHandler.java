package galnofen.android.takeover.impl.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.TakeoverModule;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "loadTakeover" method. It turns the "mediation" field into a JSONArray before
 * handing the request to the module.
 */
public class LoadTakeoverMethodHandler implements MethodHandler {

	private static final Logger log = new Logger(LoadTakeoverMethodHandler.class);

	private TakeoverModule module;

	private GalnofenServices galnofenServices;

	public LoadTakeoverMethodHandler(TakeoverModule module, GalnofenServices galnofenServices) {
		this.module = module;
		this.galnofenServices = galnofenServices;
	}

	@Override
	public String getMethod() {
		return "loadTakeover";
	}

	@Override
	public void handleEventInvoke(String eventName, JSONObject body) {
		// Event invocations take the same path, with the event name used as the takeover
		// identifier.
		handleMethodInvoke(eventName, body);
	}

	public void handleMethodInvoke(String identifier, JSONObject body) {

		if (body != null) {
			// A missing key gives null. A non-string value comes back as its JSON text, which is
			// why it gets re-parsed below.
			String mediationString = body.optString("mediation", null);
			//mediation can exist as a String or JSONArray, if the number of mediations is greater than one it can only exist as a JSONArray.
			//To handle this we have to explicitly check if the converstion is possible.

			if (mediationString != null) {
				JSONArray mediationArray = null;
				String cargoString = null;
				JSONObject receivedCargo = null;
				try {
					// Try the single-object form first. Array text makes this constructor throw,
					// which leads to the array parse in the catch.
					JSONObject mediationObject = new JSONObject(mediationString);
					if (mediationObject != null) {
						//only one mediation exists, therefore convert to JSONArray.
						mediationArray = new JSONArray() {
							{
								put(mediationObject);
							}
						};
					}
				} catch (JSONException objectError) {
					log.d(objectError);
					// If neither parse succeeds, mediationArray stays null and nothing is loaded.
					try {
						//this might be an array object...
						mediationArray = new JSONArray(mediationString);
					} catch (JSONException arrayError) {
						log.d(arrayError);
					}
				}

				// Cargo is optional. If it is absent or unparseable, null cargo is passed on.
				cargoString = body.optString("cargo", null);
				if (cargoString != null) {
					try {
						receivedCargo = new JSONObject(cargoString);
					} catch (JSONException e) {
						log.d(e);
					}
				}

				if (mediationArray != null) {
					module.loadTakeover(identifier, receivedCargo, mediationArray, galnofenServices.getActivityLifecycleHandler().getCurrentActivity());
				}
			}
		}
	}

	@Override
	public void handleWebInvoke(JSONObject body, String callback) {
		// NOT IMPLEMENTED
	}

	@Override
	public void handleServerInvoke(JSONObject body) {
		// Method is not used as server "loadTakeover" method is noop
	}

	@Override
	public void handlePushInvoke(JSONObject body) {
		// Method is not used as push "loadTakeover" method is noop
	}
}
