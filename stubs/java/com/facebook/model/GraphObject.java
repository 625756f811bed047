// Stand-in for the Facebook SDK 3.x: a Graph API object, over its JSON.
package com.facebook.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class here, where the SDK's GraphObject is an interface made through GraphObject.Factory.
 */
public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
