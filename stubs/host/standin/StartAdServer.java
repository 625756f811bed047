// Stand-in for the launcher's start-ad server (plugin.example): answers
// GET /client/spirittop/filter?channelId=&imei=&version=&p= with {"code":0,"start_ad":N}, N being
// this stand-in's own setting, and keeps the query it was last asked with.
package standin;

import java.util.Map;

public final class StartAdServer {
    /** The start_ad value the server answers with. */
    public static volatile int startAd = 0;
    /** When set, the server answers 500. */
    public static volatile boolean failing = false;
    /** The query of the last request. */
    public static volatile Map<String, String> lastQuery;

    private StartAdServer() {
    }

    public static void start() {
        ExampleHosts.serve("plugin.example", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/client/spirittop/filter")) {
                ExampleHosts.reply(exchange, 404, "text/plain", "unknown path");
                return;
            }
            lastQuery = ExampleHosts.query(exchange);
            if (failing) {
                ExampleHosts.reply(exchange, 500, "text/plain", "server error");
            } else {
                ExampleHosts.reply(exchange, 200, "application/json", "{\"code\":0,\"start_ad\":" + startAd + "}");
            }
        });
    }
}
