// Stand-in for the API server's app event method, registered by ApiServer.start:
// reportEvents {"events":[{"id","ev","sid","ts","params"?}]} stores each event whose id it has not
// stored yet and echoes the ids of all it got, {"events":[{"id"}]}, so that the client drops them.
// events() is what it stored, in arrival order; ApiServer.reset() forgets them.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppEventMethods {
    private static final Map<String, JSONObject> events = new LinkedHashMap<>();

    private AppEventMethods() {
    }

    static void register() {
        ApiServer.handle("reportEvents", request -> {
            JSONArray sent = request.getJSONObject("params").getJSONArray("events");
            JSONArray ids = new JSONArray();
            synchronized (events) {
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject event = sent.getJSONObject(i);
                    events.putIfAbsent(event.getString("id"), event);
                    ids.put(new JSONObject().put("id", event.getString("id")));
                }
            }
            return new JSONObject().put("events", ids);
        });
    }

    static void reset() {
        synchronized (events) {
            events.clear();
        }
    }

    public static List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events.values());
        }
    }
}
