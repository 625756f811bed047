// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.GoogleAnalytics): one
// instance that hands out a tracker for each tracking id; while the app opts out, trackers send
// nothing. Its debug setting is accepted and not used.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();
    volatile boolean optOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignored in this stub; in Google Analytics v2 it turns on debug logging.
     */
    public void setDebug(boolean debug) {
    }

    public void setAppOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
