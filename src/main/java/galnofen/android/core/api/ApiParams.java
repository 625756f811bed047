/*
 * Holds a call's params as one mutable JSONObject that ApiPayload sends as-is. The JSONObject
 * constructor merges the given object into a fresh one through JsonHelper.
 */
package galnofen.android.core.api;

import galnofen.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiParams {
	JSONObject params;

	public ApiParams() {
		this.params = new JSONObject();
	}

	public ApiParams(JSONObject params) {
		this();
		addParams(params);
	}

	/**
	 * A put that throws JSONException, such as one given a non-finite number, is ignored and
	 * leaves params unchanged.
	 */
	public void addParams(String key, Object value) {
		try {
			this.params.put(key, value);
		} catch (JSONException exception) {

		}
	}

	public void addParams(JSONObject params) {

		if (params != null) {
			JsonHelper.mergeJSONObject(this.params, params);
		}
	}

	public JSONObject getParamAsJson(String key) {
		return this.params.optJSONObject(key);
	}

	public String getParamAsString(String key) {
		// Returns null, not an empty string, when the key is absent.
		return this.params.optString(key, null);
	}

	public JsonHelper.JsonValue getParamTraverse(String... keys) {
		return JsonHelper.traverse(params, keys);
	}

	/**
	 * Returns the live object, so changes made through it show up in the next request body.
	 */
	public JSONObject getParams() {
		return this.params;
	}

}
