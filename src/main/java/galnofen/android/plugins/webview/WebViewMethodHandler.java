/*
 * Subclasses supply only getMethod. Each web invoke is forwarded at once, on the caller's thread,
 * with that name, so one handler class serves every webview.
 */
package galnofen.android.plugins.webview;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.plugins.WebviewPlugin.WebViewCallback;

import org.json.JSONObject;

/**
 * A method that a webview's page calls on its own view: the web invoke's source is the webview's
 * id, and the call goes to the WebViewCallback listeners on the system channel. Calls from other
 * sources name no webview and are ignored.
 */
abstract class WebViewMethodHandler implements MethodHandler {

    private final GalnofenServices galnofenServices;

    WebViewMethodHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        // A null params becomes an empty JSONObject, so listeners never get null. For example, a
        // bare setStyle call arrives as {}.
        galnofenServices.getCallbackCenter().<WebViewCallback>getCallbackOnSystemChannel(WebViewCallback.class)
                .onMethod(webViewId, getMethod(), params == null ? new JSONObject() : params);
    }

    /**
     * Push, server and event invokes do nothing, so only web invokes reach the listeners.
     */
    @Override
    public void handlePushInvoke(JSONObject params) {
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
    }

    @Override
    public void handleEventInvoke(String method, JSONObject params) {
    }
}
