package galnofen.android.core.api;

import org.json.JSONObject;

/**
 * Wraps the session JSON; ApiSessionManager compares its "ts" field to choose which session to
 * keep.
 */
public class ApiSession {

    private JSONObject session;

    /**
     * Returns the session
     * @return the session
     */
    public JSONObject getSession() {
        return session;
    }

    /**
     * Sets the session
     * @param session the session to set
     */
    public void setSession(JSONObject session) {
        this.session = session;
    }
}
