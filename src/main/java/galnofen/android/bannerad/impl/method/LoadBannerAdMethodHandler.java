/*
 * Handles the loadBannerAd method by parsing the mediation and optional cargo JSON strings from
 * the argument and handing them, with the current activity, to BannerAdModule.loadBannerAd.
 */
package galnofen.android.bannerad.impl.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.BannerAdModule;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadBannerAdMethodHandler implements MethodHandler {
    private static final Logger log = new Logger(LoadBannerAdMethodHandler.class);

    private BannerAdModule module;
    private GalnofenServices galnofenServices;

    public LoadBannerAdMethodHandler(BannerAdModule module, GalnofenServices galnofenServices) {
        this.module = module;
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "loadBannerAd";
    }

    @Override
    public void handleEventInvoke(String eventName, JSONObject arg) {
        // Event invocations take the same path as method calls.
        handleMethodInvoke(eventName, arg);
    }

    public void handleMethodInvoke(final String eventName, JSONObject arg) {
        try {
            // With a null argument or no mediation key the call does nothing.
            if (arg != null) {
                String mediationString = arg.optString("mediation", null);
                if (mediationString != null) {
                    // Malformed mediation JSON throws to the outer catch, so it is only logged and
                    // no ad is loaded.
                    JSONObject mediation = new JSONObject(mediationString);
                    String cargoString = arg.optString("cargo", null);
                    JSONObject cargo = null;
                    if (cargoString != null) {
                        try {
                            cargo = new JSONObject(cargoString);
                        } catch (JSONException e) {
                            log.d(e);
                        }
                    }
                    // The activity is whatever ActivityLifecycleHandler last recorded and may be
                    // null if none was recorded.
                    module.loadBannerAd(eventName, cargo, mediation, galnofenServices.getActivityLifecycleHandler().getCurrentActivity());
                }
            }
        } catch (JSONException e) {
            log.d(e);
        }
    }

    @Override
    public void handlePushInvoke(JSONObject arg) {
    }

    @Override
    public void handleServerInvoke(JSONObject arg) {
    }

    @Override
    public void handleWebInvoke(JSONObject arg, String returnUrl) {
    }

}
