// Stand-in for the InMobi SDK's metric event (com.inmobi.androidsdk.impl.metric.EventLog): a type and
// its values.
package com.inmobi.androidsdk.impl.metric;

import org.json.JSONObject;

public class EventLog {
    private final EventType type;
    private final JSONObject values;

    public EventLog(EventType type, JSONObject values) {
        this.type = type;
        this.values = values;
    }

    @Override
    public String toString() {
        return type + " " + values;
    }
}
