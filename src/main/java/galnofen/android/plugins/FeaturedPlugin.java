/*
 * Makes the webview plugin serve only takeovers whose feature is "featured": its default envars
 * name the getFeatured method, and its webview cannot scroll and uses method invocation. Requests
 * for any other feature are reported unavailable, or fail through the request's callback.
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

@Plugin(version="1.0", preload=true)
public class FeaturedPlugin extends WebviewPlugin implements galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

	public FeaturedPlugin() {
		super();
	}
	
	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject().put("method", "getFeatured");
	}
	
	@Override
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		// Starts from the parent's configuration and changes only scrolling and method invocation.
		GalnofenWebViewConfiguration config = super.getGalnofenWebviewConfiguration();
		config.getGalnofenWebViewStyle().setScrollable(false);
		config.setUseMethodInvocation(true);
		return config;
	}
	
	@Override
	public boolean isAvailable(TakeoverRequest request) {
		if(request.getFeature().equals("featured")){
			return super.isAvailable(request);
		}
		else
			return false;
	}
	
	@Override
	public void loadTakeover(TakeoverRequest request) {
		if(request.getFeature().equals("featured")){
			super.loadTakeover(request);
		}
		else
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("feature is not featured"));
	}
	
	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		// A request with no feature gets "featured", so it passes the checks in isAvailable and
		// loadTakeover.
		if(request.getFeature() == null)
			request.setFeature("featured");
		return request;			
	}
	

}
