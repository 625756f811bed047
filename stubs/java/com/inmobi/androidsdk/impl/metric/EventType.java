// Stand-in for the InMobi SDK's metric event types (com.inmobi.androidsdk.impl.metric.EventType).
package com.inmobi.androidsdk.impl.metric;

public enum EventType {
    RESPONSE_ERROR, CONNECT_ERROR
}
