/*
 * Gives the shared web-invoke path of WebViewMethodHandler the method name "setStyle", so a page's
 * call reaches the WebViewCallback listeners under that name.
 */
package galnofen.android.plugins.webview;

import galnofen.android.core.GalnofenServices;

/**
 * "setStyle": applies the given style keys (see GalnofenWebViewStyle) to the webview that calls it.
 */
public class SetStyleMethodHandler extends WebViewMethodHandler {

    public SetStyleMethodHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getMethod() {
        return "setStyle";
    }
}
