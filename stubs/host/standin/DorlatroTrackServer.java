// Stand-in for the Dorlatro tracking server (track.dorlatro.example): takes the SDK's reports,
// GET /<launch|event|payment|install>?gameid=&key=&..., keeps each one (its query plus "kind") and
// answers {"ok":true,"reports":<how many it holds for that game>}; a report without a game id or key
// gets 400.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DorlatroTrackServer {
    /** The reports received, oldest first. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private DorlatroTrackServer() {
    }

    public static void start() {
        ExampleHosts.serve("track.dorlatro.example", exchange -> {
            Map<String, String> report = ExampleHosts.query(exchange);
            String gameid = report.get("gameid");
            if (gameid == null || "0".equals(gameid) || report.get("key") == null) {
                ExampleHosts.reply(exchange, 400, "application/json", "{\"ok\":false,\"error\":\"gameid and key required\"}");
                return;
            }
            report.put("kind", exchange.getRequestURI().getPath().substring(1));
            reports.add(report);
            long count = reports.stream().filter(r -> gameid.equals(r.get("gameid"))).count();
            ExampleHosts.reply(exchange, 200, "application/json", "{\"ok\":true,\"reports\":" + count + "}");
        });
    }
}
