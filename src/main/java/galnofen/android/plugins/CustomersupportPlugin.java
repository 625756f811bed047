/*
 * Turns the web view plugin into a handler for the "userfeedback" feature. A request without a
 * feature is given "userfeedback", and only that feature is checked for availability or loaded
 * through the parent; any other feature fails at once. Its envars name the method
 * "getUserFeedbackPage", and its web view configuration is the parent's with scrolling and method
 * invocation turned on.
 */
package galnofen.android.plugins;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.plugins.webview.GalnofenWebViewConfiguration;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true,

version = "2.0")
public class CustomersupportPlugin extends WebviewPlugin implements galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {
    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return new JSONObject().put("method", "getUserFeedbackPage");
    }

    @Override
    public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
        // Changes the configuration object the parent returns, so every other parent setting is
        // kept as it is.
        GalnofenWebViewConfiguration config = super.getGalnofenWebviewConfiguration();
        config.getGalnofenWebViewStyle().setScrollable(true);
        config.setUseMethodInvocation(true);
        return config;
    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // Other features are reported unavailable without asking the parent.
        if (request.getFeature().equals("userfeedback")) {
            return super.isAvailable(request);
        }
        return false;
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {
        if (request.getFeature().equals("userfeedback")) {
            super.loadTakeover(request);
        } else {
            // Unlike the parent path, this failure is reported without adding the exception to the
            // takeover event.
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("feature is not userfeedback"));
        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        if (request.getFeature() == null) {
            request.setFeature("userfeedback");
        }
        return request;
    }
}
