// Stand-in for the MobileAppTracking SDK (com.mobileapptracker.MobileAppTracker): it logs the install,
// update and each action it tracks (with its items, or its revenue and currency) under the tag
// "MobileAppTracker", with the user id it was given. Its debug and duplicate settings are accepted
// and not used.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    private final String advertiserId;
    private String userId;
    private String siteId;

    public MobileAppTracker(Context context, String advertiserId, String key) {
        this.advertiserId = advertiserId;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setAllowDuplicates(boolean allow) {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void trackInstall(Context context) {
        track("install");
    }

    public void trackUpdate() {
        track("update");
    }

    public void trackAction(String event) {
        track("action " + event);
    }

    public void trackAction(String event, List<MATEventItem> items) {
        track("action " + event + " " + items);
    }

    public void trackAction(String event, double revenue, String currency) {
        track("action " + event + " " + revenue + " " + currency);
    }

    private void track(String what) {
        Log.i(TAG, "track " + what + " advertiser " + advertiserId + " site " + siteId + " user " + userId);
    }
}
