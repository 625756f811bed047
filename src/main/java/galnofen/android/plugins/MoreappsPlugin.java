/*
 * Offers a "moreapps" takeover by reusing WebviewPlugin's web view flow, here with scrolling and
 * method invocation enabled and a default envar "method" of "getMoreApps". setDefaultValues gives
 * featureless requests the "moreapps" feature, while availability and loading refuse any other
 * feature before handing the request to the superclass.
 */
package galnofen.android.plugins;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.plugins.webview.GalnofenWebViewConfiguration;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload=true, version="2.0")
public class MoreappsPlugin extends WebviewPlugin implements ActivityLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

    /*
     * (non-Javadoc)
     * @see galnofen.android.plugins.WebviewPlugin#getDefaultEnvars()
     */
    @Override
    public JSONObject getDefaultEnvars () throws JSONException {
        // The default envars hold only the method name used by the web view flow.
        return new JSONObject().put("method", "getMoreApps");
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.plugins.WebviewPlugin#getGalnofenWebviewConfiguration()
     */
    @Override
    public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration () {
        // The superclass configuration is adjusted in place and then returned.
        GalnofenWebViewConfiguration conf = super.getGalnofenWebviewConfiguration();
        conf.getGalnofenWebViewStyle().setScrollable(true);
        conf.setUseMethodInvocation(true);
        return conf;
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.core.plugin.BasePlugin#init()
     */
    @Override
    public void init () {

    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin#isAvailable(galnofen.android.
     * takeover.impl.TakeoverRequest)
     */
    @Override
    public boolean isAvailable (TakeoverRequest request) {
        // Other features are rejected without asking the superclass; the feature must be non-null,
        // as equals is called on it.
        if (request.getFeature().equals("moreapps")==false) return false;
        return super.isAvailable(request);
    }

    /*
     * (non-Javadoc)
     * @see galnofen.android.plugins.WebviewPlugin#loadTakeover(galnofen.android.takeover.impl.TakeoverRequest)
     */
    @Override
    public void loadTakeover (TakeoverRequest request) {
        // A wrong feature is failed through the callback and loading stops; no exception is added
        // to the takeover event.
        if (request.getFeature().equals("moreapps")==false) {
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("moreapps is not featured"));
            return;
        }
        super.loadTakeover(request);
    }


    /*
     * (non-Javadoc)
     * @see galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin#setDefaultValues(galnofen
     * .android.takeover.impl.TakeoverRequest)
     */
    @Override
    public TakeoverRequest setDefaultValues (TakeoverRequest request) {
        // A feature already set is kept, even one loadTakeover will reject.
        if (request.getFeature()==null) {
            request.setFeature("moreapps");
        }
        return request;
    }


}
