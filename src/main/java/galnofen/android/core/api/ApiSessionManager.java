/*
 * Holds one current ApiSession and replaces it only with a session whose "ts" value is strictly
 * greater.
 */
package galnofen.android.core.api;

import galnofen.android.util.Logger;

public class ApiSessionManager {

    private ApiSession apiSession;

    public ApiSession getApiSession() {
        return apiSession;
    }

    public void setApiSession(ApiSession apiSession) {
        //Use the response with greatest ts.
        long currentTs = 0;
        // The defaults let a missing "ts" win. An incoming session without one, or a null session,
        // counts as Long.MAX_VALUE, while a current session without one counts as 0. Example: with
        // current ts 100, incoming 100 is rejected and incoming 101 is kept.
        long incomingTs = Long.MAX_VALUE;

        try {
            if (this.apiSession != null && this.apiSession.getSession() != null && this.apiSession.getSession().has("ts")) {
                currentTs = this.apiSession.getSession().optLong("ts", 0);
            }
            if (apiSession != null && apiSession.getSession() != null && apiSession.getSession().has("ts")) {
                incomingTs = apiSession.getSession().optLong("ts", Long.MAX_VALUE);
            }
        } catch (Exception e) {
            Logger.getLogger(ApiSession.class).d(e);
        }

        if (incomingTs > currentTs) {
            this.apiSession = apiSession;
        }
    }
}
