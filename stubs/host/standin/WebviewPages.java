// Stand-in for the pages behind the SDK's webview takeovers, on both of their sides:
// - the API server's webview methods, getFeatured, getMoreApps, getOfferwall, getUserFeedbackPage,
//   and any method a plugin is given in API mode (serve(method)): each answers with the URL of the
//   page the request's params name ("page", else the method's own page), echoing its webviewId,
//   with the page's method calls (enableHmi) on. A page the server does not hold gets an error
//   result NOT_FOUND whose params carry the webviewId, since the client matches failures by it.
// - the page host pages.webview.example (through ExampleHosts): any path is a page, by GET or POST;
//   the page shows what it was asked with (method, X- headers, body) and links that call the SDK's
//   dismiss and setStyle methods. Inline-mode webviews are pointed at it through their baseUrl.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class WebviewPages {
    public static final String HOST = "pages.webview.example";
    private static final Set<String> pages = ConcurrentHashMap.newKeySet();

    private WebviewPages() {
    }

    /** Registers the webview API methods with the API server and serves the page host. */
    public static void start() {
        for (String method : new String[] {"getFeatured", "getMoreApps", "getOfferwall", "getUserFeedbackPage"}) {
            serve(method);
        }
        ExampleHosts.serve(HOST, WebviewPages::show);
    }

    /** Adds an API method that answers with its page. */
    public static void serve(String method) {
        pages.add(method);
        ApiServer.handle(method, WebviewPages::page);
    }

    public static String url(String page) {
        return "http://" + HOST + "/" + page;
    }

    private static JSONObject page(JSONObject request) throws Exception {
        JSONObject params = request.getJSONObject("params");
        String page = params.optString("page", request.getString("method"));
        JSONObject answer = new JSONObject().put("webviewId", params.optString("webviewId", null));
        if (!pages.contains(page)) {
            throw new ApiServer.Failure("NOT_FOUND", page, false).with(answer);
        }
        return answer.put("url", url(page)).put("enableHmi", true);
    }

    private static void show(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(exchange.getRequestURI().getPath()).append("</h1><p>")
                .append(exchange.getRequestMethod()).append("</p><ul>");
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().startsWith("X-")) {
                html.append("<li>").append(header.getKey()).append(": ").append(header.getValue()).append("</li>");
            }
        }
        html.append("</ul><pre>").append(new String(ExampleHosts.body(exchange), StandardCharsets.UTF_8))
                .append("</pre><a href=\"galnofen+hmi://setStyle?scrollable=false\">fix</a> ")
                .append("<a href=\"galnofen+hmi://dismiss\">close</a></body></html>");
        ExampleHosts.reply(exchange, 200, "text/html", html.toString());
    }
}
