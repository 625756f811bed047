/*
 * Forwards the app-facing takeover calls to the TakeoverModule singleton after the readiness and
 * authorization check. Any Exception thrown by the check or by the module is caught and logged at
 * debug level, so neither method lets one escape to the caller.
 */
package galnofen.android.takeover;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.extensions.TakeoverModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Static entry points. Both act only when Galnofen is ready and the application is authorized;
 * otherwise they log an error and do nothing.
 */
public class Takeovers {

    private static final Logger log = new Logger(Takeovers.class);

    /**
     * False covers no takeover, not ready, not authorized and a thrown exception alike, so a false
     * result does not tell these cases apart.
     */
    public static boolean hasTakeover(String event) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                return TakeoverModule.getModule().hasTakeover(event);
            } else {
                log.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            log.d(e);
        }
        return false;
    }

    /**
     * A failed check or a thrown exception is only logged, and the caller gets no signal back from
     * this method.
     */
    public static void loadTakeover(String plugin, String feature, JSONObject cargo, Activity activity) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                TakeoverModule.getModule().loadTakeover(plugin, feature, cargo, activity);
            } else {
                log.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            log.d(e);
        }
    }
}
