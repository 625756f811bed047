/*
 * Shows takeovers as web content by one of three paths chosen from the envar-built
 * GalnofenWebViewConfiguration. In the first path, an API method is registered and executed, and
 * its response or failure is forwarded to the system-channel WebViewCallback. In the second, the
 * configured URL opens in an external browser. In the third, an in-app WebView wrapped in a
 * progress bar loads the URL by GET or POST. init registers the style and dismiss method handlers
 * once. One generated id ties the activity metadata, the UI handler and the API call's "webviewId"
 * together.
 */
package galnofen.android.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Iterator;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityMetadata;
import galnofen.android.core.ui.ProgressbarLayout;
import galnofen.android.plugins.webview.DismissMethodHandler;
import galnofen.android.plugins.webview.GalnofenLayout;
import galnofen.android.plugins.webview.GalnofenWebViewActivityHandler;
import galnofen.android.plugins.webview.GalnofenWebViewConfiguration;
import galnofen.android.plugins.webview.SetStyleMethodHandler;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@Plugin(version = "2.0")
public class WebviewPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {
    
    /**
     * Fetched from the callback center's system channel by the API handlers registered in this
     * plugin.
     */
    public interface WebViewCallback extends GalnofenCallback {
        public void onMethod(String webViewId, String method,
                JSONObject args);

        /**
         * Receives every parameter read from the API payload, keyed by the "webviewId" that
         * loadTakeover put into the request.
         */
        public void onApiResponse(String webViewId, String fileName,
                String url, JSONObject cargo, JSONObject styles, JSONObject data,
                String viewType, String link, String checkSum, boolean enableHmi);

        /**
         * Receives the API method name so the listener knows which call failed.
         */
        public void onApiFailed(String webViewId, Api api, String method);
    }

    protected static final String BASEURL_KEY = "baseUrl";
    /**
     * Together these name the envar path rewards.extraParams, whose entries setUrlExtraParams
     * appends to URLs.
     */
    private static final String REWARDS_KEY = "rewards";
    private static final String EXTRAPARAMS_KEY = "extraParams";
    private Logger logger = new Logger(WebviewPlugin.class);
    /**
     * Registered once per plugin instance, with the services of its SDK.
     */
    private SetStyleMethodHandler setStyleMethodHandler;
    private DismissMethodHandler dismissMethodHandler;

    private void loadUrlByExternalBrowser(Context context, String url, boolean hasHistory) {
        
        // Interpolates the URL first and then appends the extra params, so interpolation never
        // touches the appended values.
        url = setUrlExtraParams(stringInterpolation(url));
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Without history, the browser is launched with NO_HISTORY and SINGLE_TOP flags, so its
        // activity is not kept on the back stack.
        if( ! hasHistory){
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);
    }

    private void registerApiHandler(final String apiMethod) {
        
        // Builds a handler bound to the given API method name, so responses for that method are
        // forwarded and not handled here.
        BaseApiHandler apiHandler = new BaseApiHandler() {

            @Override
            public void handleResponse(Api api, ApiPayload apiPayload) {
                
                String webViewId = apiPayload.getApiParams().getParamAsString("webviewId");
                String urlNew = apiPayload.getApiParams().getParamAsString("url");
                JSONObject styles = apiPayload.getApiParams().getParamAsJson("style");
                JSONObject data = apiPayload.getApiParams().getParamAsJson("data");
                String viewType = apiPayload.getApiParams().getParamAsString("viewType");
                String link = apiPayload.getApiParams().getParamAsString("link");
                JSONObject cargo = apiPayload.getApiParams().getParamAsJson("cargo");
                String checkSum = apiPayload.getApiParams().getParamAsString("checksum");
                String fileName = apiPayload.getApiParams().getParamAsString("fileName");
                // enableHmi defaults to false when the parameter is missing.
                boolean enableHmi = apiPayload.getApiParams().getParamTraverse("enableHmi").asBoolean(false);
                WebViewCallback webViewCallback = getGalnofenServices().getCallbackCenter().getCallbackOnSystemChannel(WebViewCallback.class);
                webViewCallback.onApiResponse(webViewId, fileName, urlNew, cargo, styles, data, viewType, link, checkSum, enableHmi);
            }

            @Override
            public String getApiMethod() {
                return apiMethod;
            }

            @Override
            public void handleFailure(Api api, ApiPayload apiPayload) {
                String webViewId = apiPayload.getApiParams().getParamAsString("webviewId");
                WebViewCallback webViewCallback = getGalnofenServices().getCallbackCenter().getCallbackOnSystemChannel(WebViewCallback.class);
                webViewCallback.onApiFailed(webViewId, api, apiMethod);
            }

        };
        // A new handler is registered on every API-path takeover.
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
    }

    private String setUrlExtraParams(String url) {
        StringBuilder strBuilder = new StringBuilder(url);
        JSONObject rewards = getEnvars().optJSONObject(REWARDS_KEY);
        if (rewards != null) {
            JSONObject extraParams = rewards.optJSONObject(EXTRAPARAMS_KEY);
            if(extraParams != null){
                // Appends each extra param as "&key=value" in its string form without URL
                // encoding. For example, "page?u=1" with {"src":"game"} becomes
                // "page?u=1&src=game". An absent rewards or extraParams object leaves the URL
                // unchanged.
                for(Iterator<String> iterator = extraParams.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    String value = extraParams.optString(key, null);
                    if(value != null){
                        strBuilder.append("&");
                        strBuilder.append(key);
                        strBuilder.append("=");
                        strBuilder.append(value);
                    }
                }
            }
        }
        return strBuilder.toString();
    }

    public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
        // Built fresh on each call from the current envars and the plugin's interpolation, so
        // envar changes apply to the next takeover.
        GalnofenWebViewConfiguration config = new GalnofenWebViewConfiguration(getEnvars());
        config.setUrlStringInterpolation(getInterpolation());
        return config;
    }

    @Override
    public void init() {
        // The null checks keep each method handler from being registered twice when init runs
        // again.
        if(setStyleMethodHandler == null){
            setStyleMethodHandler = new SetStyleMethodHandler(getGalnofenServices());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(setStyleMethodHandler);
        }
        if(dismissMethodHandler == null){
            dismissMethodHandler = new DismissMethodHandler(getGalnofenServices());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(dismissMethodHandler);
        }
    }
    
    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        
        return request;
    }
    
    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // Any feature is accepted, and only connectivity is checked.
        return getGalnofenContext().isOnline();
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {
        GalnofenActivityMetadata galnofenActivityMetadata;
        // Uses a new id per takeover. It is used for the metadata, for the UI handler, as the API
        // "webviewId", and in the catch block to remove the metadata.
        String id = UUIDGenerator.generateSecureUUID();
        String method = null;
        try {
            GalnofenWebViewConfiguration webViewConfig = getGalnofenWebviewConfiguration();
            galnofenActivityMetadata = new GalnofenActivityMetadata(id);
            GalnofenLayout galnofenLayout = new GalnofenLayout(request.getTakeoverEvent().getActivity(), webViewConfig);
            galnofenActivityMetadata.setView(galnofenLayout);
            galnofenActivityMetadata.setTheme(webViewConfig.getGalnofenWebViewStyle().getTheme());
            galnofenActivityMetadata.setAnimation(webViewConfig.getGalnofenWebViewStyle().getAnimation());
            GalnofenWebViewActivityHandler uiHandler = new GalnofenWebViewActivityHandler(request, webViewConfig,
                                                                                        id, getGalnofenContext(),
                                                                                        getGalnofenServices(),
                                                                                        galnofenActivityMetadata,
                                                                                        galnofenLayout);
            // The API path only starts the request here. The load, show and fail steps follow from
            // the WebViewCallback listener.
            if(webViewConfig.shouldUseApiMethod()) {
                method = webViewConfig.getMethod();
                registerApiHandler(method);
                JSONObject params = webViewConfig.getApiParams();
                getGalnofenServices().getApiManager().execute(method, params.put("webviewId", id));
            }else if(webViewConfig.isOpenInExternalBrowser()) {
                request.getCallback().onTakeoverLoad(request.getTakeoverEvent(),
                        request.getTakeoverResponse());
                // The takeover is reported dismissed before the browser opens, since the external
                // browser cannot report back.
                if (request.getTakeoverResponse().isShowBuiltInView()) {
                    request.getCallback().onTakeoverDismiss(request.getTakeoverEvent());
                    loadUrlByExternalBrowser(request.getTakeoverEvent().getActivity(), webViewConfig.getUrl(), webViewConfig.hasActivityHistory());
                } else {
                    // When the built-in view is not shown, the registered metadata and the
                    // handler's reference are released before reporting the failure.
                    galnofenActivityMetadata.unregisterMetadata();
                    uiHandler.clearRef();
                    request.getCallback().onTakeoverFail(request.getTakeoverEvent(),
                                                         new GalnofenException("not show built-in UI"));
                }
            } else {
                method = webViewConfig.getMethod();
                WebView webView = uiHandler.createWebView(request.getTakeoverEvent().getActivity(), webViewConfig);
                ProgressbarLayout progressbarLayout = new ProgressbarLayout(request.getTakeoverEvent().getActivity(), webView);
                uiHandler.setProgressbarLayout(progressbarLayout);
                galnofenLayout.setView(progressbarLayout);
                // GET appends the extra params and sends interpolated headers. POST sends the
                // configured URL as is, with the interpolated payload encoded as UTF-8. Any other
                // method loads nothing, but the load callback below still runs.
                if("GET".equals(method)){
                    String getUrl = setUrlExtraParams(webViewConfig.getUrl());
                    webView.loadUrl(getUrl, webViewConfig.getHttpHeaderInterpolated());
                    logger.i("get url: \n %s",getUrl);
                } else if("POST".equals(method)){
                    webView.postUrl(webViewConfig.getUrl(), EncodingUtils.getBytes(webViewConfig.getHttpPayloadInterpolated(),"UTF-8"));
                    logger.i("post url: \n %s \n with payload:%s",
                            webViewConfig.getUrl(),
                            webViewConfig.getHttpPayloadInterpolated());
                }
                uiHandler.onTakeoverLoad( false, galnofenLayout, request, galnofenActivityMetadata);
            }
        } catch (Exception e) {
            // Removes the metadata registered under this id so a failed takeover does not leave it
            // behind, then records and reports the error.
            GalnofenActivity.removeGalnofenActivityMetadata(id);
            request.getTakeoverEvent().addException(e);
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(),
                                                 new GalnofenException(e));
            logger.d(e);
        }
    }
}
