// Stand-in for the AppDriver server (sdk.appdriver.example):
// - GET /auth?media_id=&package=: {"authorized":true} only for a media id registered for that package;
// - GET /promotion?campaign=&...: an HTML page naming what was asked for, with a count of the pages
//   served;
// - GET /log?command=&package=&session=&...: the log service. startSession opens a session and
//   answers its id; the other commands must carry an open session (else 409) and are kept in `logs`;
//   stopSession closes it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppDriverServer {
    /** Media id -> the package it is registered for. */
    public static final Map<String, String> media = new ConcurrentHashMap<>();
    /** The log commands taken, oldest first. */
    public static final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    private static final Set<String> openSessions = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger sessions = new AtomicInteger();
    private static final AtomicInteger pages = new AtomicInteger();

    private AppDriverServer() {
    }

    public static void start() {
        ExampleHosts.serve("sdk.appdriver.example", exchange -> {
            Map<String, String> query = ExampleHosts.query(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/auth":
                    boolean authorized = query.get("package") != null && query.get("package").equals(media.get(query.get("media_id")));
                    ExampleHosts.reply(exchange, 200, "application/json", "{\"authorized\":" + authorized + "}");
                    break;
                case "/promotion":
                    ExampleHosts.reply(exchange, 200, "text/html", "<html><body><p>promotion " + query
                            + "</p><p>page " + pages.incrementAndGet() + "</p></body></html>");
                    break;
                case "/log":
                    log(exchange, query);
                    break;
                default:
                    ExampleHosts.reply(exchange, 404, "text/plain", "unknown path");
            }
        });
    }

    private static void log(HttpExchange exchange, Map<String, String> query) throws IOException {
        String command = query.get("command");
        if ("startSession".equals(command)) {
            String session = "s" + sessions.incrementAndGet();
            openSessions.add(session);
            query.put("session", session);
            logs.add(query);
            ExampleHosts.reply(exchange, 200, "application/json", "{\"session\":\"" + session + "\"}");
        } else if (!openSessions.contains(query.get("session"))) {
            ExampleHosts.reply(exchange, 409, "application/json", "{\"error\":\"no open session\"}");
        } else {
            if ("stopSession".equals(command)) {
                openSessions.remove(query.get("session"));
            }
            logs.add(query);
            ExampleHosts.reply(exchange, 200, "application/json", "{\"session\":\"" + query.get("session") + "\"}");
        }
    }
}
