/*
 * Reads a webview takeover's settings from its envars JSON when asked, so changes to that object
 * show up on the next read. The one exception is the style, which is built once in the
 * constructor. API mode also starts from the envars, but the setter can override it. The URL,
 * header values and payload go through an optional StringInterpolation each time they are read.
 */
package galnofen.android.plugins.webview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import galnofen.android.util.StringInterpolation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A webview takeover's settings, read from its plugin's envars:
 * <ul>
 * <li>"method": the API method in API mode, else the HTTP verb, "GET" (default) or "POST";</li>
 * <li>"apiMode": API mode, where the API method's response names the page;</li>
 * <li>"params": the API method's params;</li>
 * <li>"baseUrl": the page's URL; "headers": the headers of a GET; "payload": the body of a POST;
 * all three interpolated;</li>
 * <li>"externalBrowser": open the page in the browser; "history": keep it in the browser's
 * history (default true);</li>
 * <li>"style": see GalnofenWebViewStyle.</li>
 * </ul>
 */
public class GalnofenWebViewConfiguration {

    private final JSONObject envars;
    private final GalnofenWebViewStyle style;
    private boolean useMethodInvocation;
    private StringInterpolation interpolation;

    public GalnofenWebViewConfiguration(JSONObject envars) {
        this.envars = envars;
        // A missing "style" object gives the defaults, because the style's update ignores null.
        this.style = new GalnofenWebViewStyle(envars.optJSONObject("style"));
        // API mode is read once here. After that only setUseMethodInvocation changes it.
        this.useMethodInvocation = envars.optBoolean("apiMode", false);
    }

    /**
     * Without an interpolation (null) the strings are used as they are.
     */
    public void setUrlStringInterpolation(StringInterpolation interpolation) {
        this.interpolation = interpolation;
    }

    private String interpolate(String text) {
        // Null text stays null even when an interpolation is set.
        return (interpolation == null || text == null) ? text : interpolation.interpolateString(text);
    }

    public GalnofenWebViewStyle getGalnofenWebViewStyle() {
        return style;
    }

    public void setUseMethodInvocation(boolean useMethodInvocation) {
        this.useMethodInvocation = useMethodInvocation;
    }

    public boolean shouldUseApiMethod() {
        return useMethodInvocation;
    }

    public String getMethod() {
        // The same key holds the API method in API mode and the HTTP verb otherwise; "GET" is used
        // when it is absent.
        return envars.optString("method", "GET");
    }

    /**
     * A copy, so the caller may add to it.
     */
    public JSONObject getApiParams() throws JSONException {
        JSONObject params = envars.optJSONObject("params");
        // The params are copied by reparsing their text, so the caller can add to the result
        // without changing the envars. Missing params give an empty object.
        return params == null ? new JSONObject() : new JSONObject(params.toString());
    }

    public boolean isOpenInExternalBrowser() {
        return envars.optBoolean("externalBrowser", false);
    }

    public boolean hasActivityHistory() {
        return envars.optBoolean("history", true);
    }

    public String getUrl() {
        // Null when "baseUrl" is absent, since interpolate passes null through.
        return interpolate(envars.optString("baseUrl", null));
    }

    public Map<String, String> getHttpHeaderInterpolated() {
        Map<String, String> headers = new HashMap<String, String>();
        JSONObject configured = envars.optJSONObject("headers");
        if (configured != null) {
            for (Iterator<String> keys = configured.keys(); keys.hasNext();) {
                String name = keys.next();
                // Only the header values are interpolated; the header names are used as they are.
                headers.put(name, interpolate(configured.optString(name)));
            }
        }
        return headers;
    }

    public String getHttpPayloadInterpolated() {
        // A missing payload becomes an empty string before interpolation.
        return interpolate(envars.optString("payload", ""));
    }
}
