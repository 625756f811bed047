/*
 * Holds a string lookup read from one named object in a config JSON, with a fallback taken from
 * the default key ("_" unless given). map looks keys up forward and reverseMap collects every key
 * that holds a given value; AdIdMappings reads adUnitId instead of mappings.
 */
package galnofen.android.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Mappings {

	private static  Logger log = new Logger(
			Mappings.class);
	private JSONObject mappings = new JSONObject();
	private String defaultMappingValue = null;
	
	public static class AdIdMappings extends Mappings {
		public AdIdMappings(JSONObject pConfig) {
			super(pConfig, "adUnitId");
		}
	}
	
	public Mappings(JSONObject pConfig) {
		this(pConfig, "mappings");
	}
	
	public Mappings(JSONObject pConfig, String pMappingKeyName) {
		this(pConfig, pMappingKeyName, "_");
	}
	
	/**
	 * Example: {"mappings":{"a":"x","_":"d"}} gives map("a")="x", map("b")="d" and
	 * reverseMap("x")=["a"]; without the key in pConfig the lookup stays empty and map returns
	 * null.
	 */
	public Mappings(JSONObject pConfig, String pMappingKeyName, String defaultPlacement) {
		if (pConfig != null && pConfig.has(pMappingKeyName)) {
			if (!pConfig.isNull(pMappingKeyName)) {
				mappings = JsonHelper.mergeJSONObject(mappings, pConfig.optJSONObject(pMappingKeyName));
				
			}
			if (mappings.has(defaultPlacement)) {
				defaultMappingValue = mappings.optString(defaultPlacement);
			}
			
		}
	}
	
	public ArrayList<String> getAllKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> i = mappings.keys();
		while (i.hasNext()) {
			keys.add(i.next());
		}
		return keys;
	}
	
	public String map(String s) {
		return mappings.has(s) ? mappings.optString(s, defaultMappingValue) : defaultMappingValue;
	}
	
	public ArrayList<String> reverseMap(String s) {
		return this.reverseMap(s, null);
	}
	
	/**
	 * Returns defaultList rather than an empty list when no key matches; the "_" entry counts as
	 * an ordinary key here.
	 */
	public ArrayList<String> reverseMap(String s, ArrayList<String> defaultList) {
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> i = mappings.keys();
		while (i.hasNext()) {
			String key = i.next();
			if (mappings.optString(key).equals(s)) {
				keys.add(key);
			}
		}
		return keys.isEmpty() ? defaultList : keys;
	}
	
}
