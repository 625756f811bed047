/*
 * Replaces {key} placeholders in strings with string values from a JSON object. The two-argument
 * constructor copies pData, hands the copy and pMetaData to JsonHelper.mergeJSONObject, then
 * flattens the copy so nested values are reachable by bare and dotted names. If flattening fails,
 * jsonObj is null and interpolateString returns its input unchanged.
 */
package galnofen.android.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringInterpolation {
	JSONObject jsonObj;	
	private static final int MAX_STACKLEVEL = 5;
	Logger logger = new Logger(StringInterpolation.class);
	public StringInterpolation(JSONObject pData) {
		jsonObj = pData;
	}

	public StringInterpolation(JSONObject pData, JSONObject pMetaData) {
		try {
			JSONObject original = new JSONObject(pData.toString());
			JsonHelper.mergeJSONObject(original, pMetaData);
			jsonObj = flattenJson(original, 0);
		} catch (JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
		}
	}

	/**
	 * Returns a copy of pObj to which each nested object's flattened entries are added twice, as
	 * subkey and as k.subkey, so {"a":{"b":"x"}} yields a, b=x and a.b=x. When bare names collide,
	 * the last value written wins. A call at stackLevel 5 leaves its nested objects unexpanded,
	 * arrays are never expanded, and a JSONException returns null.
	 */
	public JSONObject flattenJson(JSONObject pObj, int stackLevel) {
		try {
			JSONObject modifiedJson = new JSONObject(pObj.toString());
			Iterator<?> i = pObj.keys();
			while (i.hasNext()) {
				String k = (String) i.next();
				Object o = pObj.get(k);
				if (o instanceof JSONObject) {
					if(stackLevel < MAX_STACKLEVEL) {
						JSONObject subFlattenJson = flattenJson((JSONObject) o, stackLevel+1);
						Iterator<?> subkeys = subFlattenJson.keys();

						while (subkeys.hasNext()) {
							String subkey = (String) subkeys.next();
							Object subObject = subFlattenJson.get(subkey);
							modifiedJson.put(subkey, subObject);
							modifiedJson.put(k + "." + subkey, subObject);									
						}
					}
					else {
						logger.i("String interpolation reaches max level");
						
					}

				}
				else if (o instanceof JSONArray) {
					logger.i("String interpolation ignores JsonArray : %s", o);
				}
				else {
					modifiedJson.put(k, o);
				}
			}
			return modifiedJson;
		} catch (JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
		}
		return null;

	}


	public String interpolateString(String pStr) {
		// this helper section is required to take of nested keys where {{something}} might still exists after first interpolation
		if(jsonObj!=null) {
			String interpolatedString = pStr;
			Iterator<String> i = jsonObj.keys();
			while (i.hasNext()) {      
				String key = i.next();
				Object objVal = jsonObj.opt(key);

				// Only string values are substituted; numbers, booleans and objects leave their
				// placeholders in place.
				if (objVal instanceof String) {
					String val = (String) objVal;
					interpolatedString = interpolatedString.replace("{" + key + "}", val);
				}
			}
			// Collapses leftover {{name}} to {name}: with {"user":"bob"}, "{{user}}" is already
			// "{bob}" after the loop, while "{{x}}" with no key x becomes "{x}".
			interpolatedString = interpolatedString.replaceAll("\\{\\{([^}]+)\\}\\}", "{$1}");
			return interpolatedString;
		}
		return pStr;
	}
}
