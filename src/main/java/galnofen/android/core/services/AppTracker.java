/*
 * The constructor does all the work once. It reads the recorded version list and compares its last
 * entry with the current version name and code. When there is no list or the two differ, it
 * appends the current version, so each change of version is recorded once, in run order. The
 * getters only report this run's outcome.
 */
package galnofen.android.core.services;

import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells a first run and a run after an app upgrade apart from the app versions recorded in the
 * CheckList, and keeps whether the server has acknowledged the new install.
 */
public class AppTracker {
    private static final Logger log = new Logger(AppTracker.class);
    private static final String KEY_VERSIONS = "appVersions";
    private static final String KEY_NEW_INSTALL_ACK = "newInstallAck";

    private final CheckList checkList;
    private final boolean newInstall;
    private final boolean appUpgrade;
    /**
     * The versions recorded before this run, oldest first.
     */
    private final JSONArray history;

    public AppTracker(CheckList checkList, GalnofenContext context) {
        this.checkList = checkList;
        JSONArray versions = new JSONArray();
        JSONObject current = new JSONObject();
        try {
            String recorded = checkList.get(KEY_VERSIONS);
            if (recorded != null) {
                versions = new JSONArray(recorded);
            }
            current.put("ver", context.getPackageVersionName());
            current.put("verCode", context.getPackageVersionCode());
        } catch (JSONException e) {
            log.d(e);
        }
        history = versions;
        // optJSONObject(-1) on an empty list returns null, which is how a missing or empty history
        // counts as a new install.
        JSONObject last = versions.optJSONObject(versions.length() - 1);
        newInstall = last == null;
        // Compared as JSON text, e.g. {"ver":"1.2","verCode":12}, so any change of name or code
        // counts as an upgrade, including a downgrade.
        appUpgrade = !newInstall && !last.toString().equals(current.toString());
        if (newInstall || appUpgrade) {
            try {
                // Copies versions through its text before appending, so history keeps the list as
                // it was before this run.
                checkList.set(KEY_VERSIONS, new JSONArray(versions.toString()).put(current).toString());
            } catch (JSONException e) {
                log.d(e);
            }
        }
    }

    public boolean isNewInstall() {
        return newInstall;
    }

    public boolean isAppUpgrade() {
        return appUpgrade;
    }

    public Object getAppVersionHistory() {
        return history;
    }

    public boolean isNewInstallAck() {
        // Only the exact text "true" counts; an unset item reads as false.
        return "true".equals(checkList.get(KEY_NEW_INSTALL_ACK));
    }

    public void setNewInstallAck(boolean ack) {
        checkList.set(KEY_NEW_INSTALL_ACK, String.valueOf(ack));
    }
}
