// Stand-in for the InMobi SDK's bootstrapper (com.inmobi.androidsdk.bootstrapper.Initializer): the
// key check that CacheKeyValidator defers to. A cached key set is kept when it is a JSON object and
// dropped (null) otherwise.
package com.inmobi.androidsdk.bootstrapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Initializer {
    private Initializer() {
    }

    public static String getKeysExt(String keys) {
        try {
            return new JSONObject(keys).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
