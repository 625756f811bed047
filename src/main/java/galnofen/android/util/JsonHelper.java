package galnofen.android.util;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galnofen.android.GalnofenException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	private static Logger log = new Logger(JsonHelper.class);

	/**
	 * A private sentinel type. It marks a missing path distinctly from null and from
	 * JSONObject.NULL stored in the data.
	 */
	private static final class JsonValueNull {
		private JsonValueNull() {
		}
	}

	private static final Object JVALUE_NULL = new JsonValueNull();
	/**
	 * NULL_OBJ and NULL_ARR are single shared mutable instances returned by optJSONObject and
	 * optJSONArray. Writing into one changes it for every later caller.
	 */
	public static final JSONObject NULL_OBJ = new JSONObject();
	public static final JSONArray NULL_ARR = new JSONArray();

	/**
	 * Walks the keys in order. A missing key or a non-object step yields the sentinel, so the as*
	 * accessors return their defaults. For example, traverse({"a":{"b":1}}, "a", "b").asInt()
	 * gives 1, while ("a", "c") gives 0.
	 */
	public static JsonValue traverse(JSONObject json, String... keys) {

		Object value = JVALUE_NULL;

		try {
			// The walk runs on a reserialised copy, so returned nested objects are not the
			// caller's instances.
			value = new JSONObject(json.toString());
			for (int i = 0; i < keys.length; ++i) {
				if ((value != null) && (value instanceof JSONObject)) {
					value = ((JSONObject) value).get(keys[i]);
					if (value == null) {
						break;
					}
				} else {
					// Once the sentinel is reached, it is kept for all remaining keys.
					value = JVALUE_NULL;
				}
			}
			return new JsonValue(value);

		} catch (JSONException e) {
			log.d(e.getMessage());
			return new JsonValue(JVALUE_NULL);
		}
	}

	/**
	 * This method merges the JSONObject into the target JSONObject according to
	 * the following rules: - Keys which do not exist on the target will be
	 * created on the target object - For key that exist on both source and
	 * target, nested JSONObjects are merged recursively, JSONArrays get the
	 * source items appended, and other properties on the target will be
	 * replaced by the ones on the source
	 * 
	 * @param target
	 *            the JSONObject into which the JSONObject will add the JSON
	 *            object
	 * @param source
	 *            the source JSONObject to merge
	 * @return the merge JSONObject
	 */
	public static JSONObject mergeJSONObject(JSONObject target, JSONObject source) {
		// Mutates target in place and returns it. Values for new keys are inserted from source by
		// reference.
		Iterator keys = source.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				Object sVal = source.get(key);
				if (!target.has(key)) {
					target.put(key, sVal);
					continue;
				}

				// target contains the same key
				Object tVal = target.get(key);
				// Only object-with-object recurses. Arrays concatenate without deduplication, so
				// target [1,2] plus source [2] gives [1,2,2].
				if (tVal instanceof JSONObject && sVal instanceof JSONObject) {
					mergeJSONObject((JSONObject) tVal, (JSONObject) sVal);
					continue;
				}

				if (tVal instanceof JSONArray && sVal instanceof JSONArray) {
					mergeJSONArray((JSONArray) tVal, (JSONArray) sVal);
					continue;
				}

				// Any other pairing is replaced by the source value. For example, target {"a":[1]}
				// with source {"a":2} gives 2.
				target.put(key, sVal);

			} catch (JSONException e) {
				// A failing key is skipped, and the merge continues with the rest.
				e.printStackTrace();
			}
		}

		return target;
	}

	/**
	 * This method will put all objects in the source to the target array
	 * 
	 * @param target
	 *            the JSONArray into which the JSONArray will add
	 * @param source
	 *            the JSONArray to add in the target array
	 * @return the merge array
	 */
	public static JSONArray mergeJSONArray(JSONArray target, JSONArray source) {
		try {
			for (int i = 0; i < source.length(); i++) {
				Object sitem = source.get(i);
				target.put(sitem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return target;
	}

	/**
	 * This method will return an empty JSONArray if the JSONArray does not
	 * exist
	 * 
	 * @param src
	 *            the JSONArray to retrieve the JSONArray from
	 * @param index
	 *            the index to retrieve from the JSONArray
	 * @return JSONArray
	 */
	public static JSONArray optJSONArray(JSONArray src, int index) {
		JSONArray value = src.optJSONArray(index);
		if (value != null) {
			return value;
		}

		return NULL_ARR;
	}

	/**
	 * This method will return an empty JSONObject if the JSONObject does not
	 * exist
	 * 
	 * @param src
	 *            the JSONObject to retrieve the JSONObject from
	 * @param key
	 *            the key to retrieve from the JSONObject
	 * @return JSONObject
	 */
	public static JSONObject optJSONObject(JSONObject src, String key) {
		JSONObject value = src.optJSONObject(key);
		if (value != null) {
			return value;
		}

		return NULL_OBJ;
	}

	/**
	 * Values whose text starts with "{" or "[" are parsed as JSON, and other values keep their
	 * original object. If that parse fails, or the value is null, the key is left out.
	 */
	public static JSONObject fromBundle(Bundle extras) {
		JSONObject jsonObject = new JSONObject();
		for (String key : extras.keySet()) {
			try {
				Object value = extras.get(key);
				String text = String.valueOf(value);
				if (text.startsWith("{")) {
					value = new JSONObject(text);
				} else if (text.startsWith("[")) {
					value = new JSONArray(text);
				}
				jsonObject.putOpt(key, value);
			} catch (JSONException e) {
				log.e(e);
			}
		}
		return jsonObject;
	}

	public static JSONArray getJSON(List list) throws JSONException {
		Iterator listIter = list.iterator();

		JSONArray jsonArr = new JSONArray();
		while (listIter.hasNext()) {
			Object nextVal = listIter.next();
			if (nextVal instanceof List) {
				List innerList = (List) nextVal;
				JSONArray innerArr = getJSON(innerList);
				jsonArr.put(innerArr);
			} else if (nextVal instanceof Map) {
				Map innerMap = (Map) nextVal;
				JSONObject map = getJSON(innerMap);
				jsonArr.put(map);
			} else {
				if (nextVal == null) {
					// Null elements become JSONObject.NULL so they serialise as JSON null.
					nextVal = JSONObject.NULL;
				}
				jsonArr.put(nextVal);
			}
		}
		return jsonArr;
	}

	public static JSONObject getJSON(Map<String, Object> mapObj) throws JSONException {
		Iterator<Map.Entry<String, Object>> mapObjIter = mapObj.entrySet().iterator();

		JSONObject jsonObj = new JSONObject();

		while (mapObjIter.hasNext()) {
			Map.Entry<String, Object> me = mapObjIter.next();
			Object nextVal = me.getValue();
			if (nextVal instanceof List) {
				List list = (List) nextVal;
				JSONArray arr = getJSON(list);
				jsonObj.put(me.getKey(), arr);
			} else if (nextVal instanceof Map) {
				Map innerMap = (Map) nextVal;
				jsonObj.put(me.getKey(), getJSON(innerMap));
			} else {
				if (nextVal == null) {
					// JSONObject.put with a null value removes the key. Mapping it to
					// JSONObject.NULL keeps the key with a null value.
					nextVal = JSONObject.NULL;
				}
				jsonObj.put(me.getKey(), nextVal);
			}
		}
		return jsonObj;
	}

	/**
	 * Each accessor returns its default when the path was missing or the value cannot be
	 * converted. Numeric accessors accept Numbers or numeric strings. The Obj variants accept only
	 * the exact boxed type, so Integer 5 read through asLongObj returns the default.
	 */
	public static class JsonValue {

		Object value;

		JsonValue(Object value) {
			this.value = value;
		}

		public boolean asBoolean() {
			return asBoolean(false);
		}

		public boolean asBoolean(boolean def) {
			try {
				if (value != JVALUE_NULL) {
				    if (value instanceof Boolean) return ((Boolean)value).booleanValue();
					// Other types throw ClassCastException and fall back to the default. Any
					// string other than a case-insensitive "true" returns false, not the default.
					return Boolean.parseBoolean((String) value);
				}
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.d(new GalnofenException(message + " is not a Boolean."));
			}
			return def;
		}

		public Boolean asBooleanObj(Boolean def) {
			if (value != JVALUE_NULL) {
				try {
					return (Boolean) value;
				} catch (ClassCastException e) {

				}
			}
			return def;
		}

		public double asDouble() {
			return asDouble(0.0);
		}

		public double asDouble(double def) {
			try {
				if (value != JVALUE_NULL) {
				    if (value instanceof Number) return ((Number)value).doubleValue();
					return Double.parseDouble((String) value);
				}
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.d(new GalnofenException(message + " is not a Double."));
			}
			return def;
		}

		public Double asDoubleObj(Double def) {
			if (value != JVALUE_NULL) {
				try {
					return (Double) value;
				} catch (ClassCastException e) {

				}
			}
			return def;
		}

		public int asInt() {
			return asInt(0);
		}

		public int asInt(int def) {
			try {
				if (value != JVALUE_NULL) {
                    // intValue truncates, so 3.9 becomes 3.
                    if (value instanceof Number) return ((Number)value).intValue();
                    return Integer.parseInt((String) value);
				}
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.d(new GalnofenException(message + " is not an Integer."));
			}
			return def;
		}

		public Integer asIntegerObj(Integer def) {
			if (value != JVALUE_NULL) {
				try {
					return (Integer) value;
				} catch (ClassCastException e) {

				}
			}
			return def;
		}

		public JSONArray asJSONArray() {
			return asJSONArray(null);
		}

		public JSONArray asJSONArray(JSONArray def) {
			try {
		        // No conversion is done here. Array text stored as a String returns the default.
		        if (value != JVALUE_NULL && value instanceof JSONArray) {
		            return (JSONArray) value;
		        }
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.w(new GalnofenException(message + " is not a JSONArray."));
			}
			return def;
		}

		public JSONObject asJSONObject() {
			return asJSONObject(null);
		}

		public JSONObject asJSONObject(JSONObject def) {
			try {
				if (value != JVALUE_NULL) {
				    // A String value is parsed as JSON object text.
				    return value instanceof JSONObject? (JSONObject)value : new JSONObject((String)value);
				}
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.w(new GalnofenException(message + " is not a JSONObject."));
			}
			return def;
		}

		public long asLong() {
			return asLong(0);
		}

		public long asLong(long def) {
			try {
				if (value != JVALUE_NULL) {
                    if (value instanceof Number) return ((Number)value).longValue();
					return Long.parseLong((String) value);
				}
			} catch (Exception e) {
				String message = value == null ? "null" : value.toString();
				log.d(new GalnofenException(message + " is not a Long."));
			}
			return def;
		}

		public Long asLongObj(Long def) {
			if (value != JVALUE_NULL) {
				try {
					return (Long) value;
				} catch (ClassCastException e) {

				}
			}
			return def;
		}

		public String asString() {
			return asString(null);
		}

		public String asString(String def) {
			// Cast with no conversion. A non-String value such as a number throws
			// ClassCastException to the caller.
			return value == JVALUE_NULL ? def : (String) value;
		}
	}
}
