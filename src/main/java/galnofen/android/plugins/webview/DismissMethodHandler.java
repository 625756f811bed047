/*
 * Names the "dismiss" method that a webview page can call on the handler it belongs to.
 */
package galnofen.android.plugins.webview;

import galnofen.android.core.GalnofenServices;

/**
 * "dismiss": closes the webview takeover that calls it.
 */
public class DismissMethodHandler extends WebViewMethodHandler {

    public DismissMethodHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getMethod() {
        return "dismiss";
    }
}
