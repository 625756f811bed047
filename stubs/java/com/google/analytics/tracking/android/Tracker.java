// Stand-in for Google Analytics v2's tracker (com.google.analytics.tracking.android.Tracker): each
// hit is sent as a line logged under the tag "GAV2", with the tracking id, the custom dimensions and
// metrics set for it and the session start when one was asked for; those go with the next hit only.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private Map<Integer, String> dimensions = new TreeMap<>();
    private Map<Integer, Long> metrics = new TreeMap<>();
    private boolean startSession;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /**
     * Ignored in this stub; Google Analytics v2 sends only that percentage of hits.
     */
    public void setSampleRate(double sampleRate) {
    }

    public void setAppName(String appName) {
    }

    public void setAppVersion(String appVersion) {
    }

    public synchronized void setCustomDimensionsAndMetrics(Map<Integer, String> dimensions, Map<Integer, Long> metrics) {
        this.dimensions = new TreeMap<>(dimensions);
        this.metrics = new TreeMap<>(metrics);
    }

    public synchronized void setStartSession(boolean startSession) {
        this.startSession = startSession;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String screenName) {
        send("view " + screenName);
    }

    public void sendSocial(String network, String action, String target) {
        send("social " + network + "/" + action + "/" + target);
    }

    public void sendTiming(String category, long intervalMillis, String name, String label) {
        send("timing " + category + "/" + intervalMillis + "/" + name + "/" + label);
    }

    public void sendTransaction(Transaction transaction) {
        send("transaction " + transaction);
    }

    synchronized void send(String hit) {
        if (!analytics.optOut) {
            // Hits are only logged in this stub, where Google Analytics sends them to its servers.
            Log.i("GAV2", trackingId + " " + hit + (dimensions.isEmpty() ? "" : " dimensions " + dimensions)
                    + (metrics.isEmpty() ? "" : " metrics " + metrics) + (startSession ? " session start" : ""));
        }
        dimensions = new TreeMap<>();
        metrics = new TreeMap<>();
        startSession = false;
    }
}
