// Stand-in for Google Analytics v2's dispatcher (com.google.analytics.tracking.android.GAServiceManager).
// The stand-in's trackers send (log) each hit at once, so there is never a queue to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
    }

    /**
     * Empty in this stub; in Google Analytics it sends the queued hits now.
     */
    public void dispatch() {
    }
}
