// Stand-in for the API server's app state methods, registered by ApiServer.start. It keeps each
// owner's state, {"header":{"deviceName","lastModified"},"data":{name: value}}, the owner "" for
// requests that name none.
//   setAppState {"owner"?, "appState":{"data":{name: value or null}}, "appChecksum", "replace"}:
//     merges the data into the owner's data (null removes a name), or with replace true puts it
//     in its place (less the nulls); the header names the sending device (header user.deviceId).
//     Unless replace is true, an appChecksum other than the checksum of the data held fails with
//     subType MISMATCHED_CHECKSUM. Either result echoes owner, replace and appState.data.
//   getAppState {"owner"?}: the owner (echoed) and its "appState", none when nothing is held.
// The checksum is the MD5, in hex, of the JSON text of [name, value, ...] in name order, the way
// the client sums the state it last synced. put(owner, data, deviceName) stands for another
// device's backup; data(owner) is what the server holds; ApiServer.reset() forgets all.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStateMethods {
    private static final Map<String, JSONObject> states = new HashMap<>();

    private AppStateMethods() {
    }

    static void register() {
        ApiServer.handle("setAppState", AppStateMethods::setAppState);
        ApiServer.handle("getAppState", request -> {
            JSONObject params = request.getJSONObject("params");
            JSONObject reply = new JSONObject().put("owner", params.optString("owner"));
            synchronized (states) {
                JSONObject state = states.get(params.optString("owner"));
                return state == null ? reply : reply.put("appState", new JSONObject(state.toString()));
            }
        });
    }

    static void reset() {
        synchronized (states) {
            states.clear();
        }
    }

    private static JSONObject setAppState(JSONObject request) throws Exception {
        JSONObject params = request.getJSONObject("params");
        String owner = params.optString("owner");
        JSONObject data = params.getJSONObject("appState").getJSONObject("data");
        boolean replace = params.optBoolean("replace");
        JSONObject echo = new JSONObject().put("replace", replace).put("appState", new JSONObject().put("data", data));
        if (params.has("owner")) {
            echo.put("owner", owner);
        }
        synchronized (states) {
            JSONObject held = replace ? new JSONObject() : data(owner);
            if (!replace && !checksum(held).equals(params.optString("appChecksum"))) {
                throw new ApiServer.Failure("CONFLICT", "MISMATCHED_CHECKSUM", false).with(echo);
            }
            for (Iterator<String> names = data.keys(); names.hasNext(); ) {
                String name = names.next();
                if (data.isNull(name)) {
                    held.remove(name);
                } else {
                    held.put(name, data.getString(name));
                }
            }
            JSONObject user = request.getJSONObject("header").optJSONObject("user");
            put(owner, held, user == null ? "" : user.optString("deviceId"));
        }
        return echo;
    }

    /** Holds this data as the owner's state, as a backup from the named device. */
    public static void put(String owner, JSONObject data, String deviceName) throws JSONException {
        JSONObject header = new JSONObject().put("deviceName", deviceName).put("lastModified", System.currentTimeMillis());
        synchronized (states) {
            states.put(owner, new JSONObject().put("header", header).put("data", new JSONObject(data.toString())));
        }
    }

    /** A copy of the owner's data, empty when the server holds none. */
    public static JSONObject data(String owner) throws JSONException {
        synchronized (states) {
            JSONObject state = states.get(owner);
            return state == null ? new JSONObject() : new JSONObject(state.getJSONObject("data").toString());
        }
    }

    private static String checksum(JSONObject data) throws Exception {
        List<String> names = new ArrayList<>();
        data.keys().forEachRemaining(names::add);
        Collections.sort(names);
        JSONArray pairs = new JSONArray();
        for (String name : names) {
            pairs.put(name).put(data.getString(name));
        }
        return ApiServer.md5(pairs.toString().getBytes(StandardCharsets.UTF_8));
    }
}
