// Stand-in for the ad SDK's server (com.nativex: ServerConfig's base, host nativex.example): JSON
// POSTs for session create/end, device balance and redeem, the featured offer and the advertiser's
// app-run and action reports; GETs for the offer's image and the offer wall pages (Afpp, Maap).
// It holds the sessions it opened, the balances the run gives it and the reports it received.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public final class NativexServer {
    /** The featured offer's title and text. */
    public static volatile String offerTitle;
    public static volatile String offerText;

    private static final Map<Long, Integer> sessions = new LinkedHashMap<>();
    private static final Map<String, Integer> balances = new LinkedHashMap<>();
    private static final List<JsonObject> reports = new ArrayList<>();
    private static long lastSession;

    private NativexServer() {
    }

    /** Serves nativex.example with an empty state: no sessions, balances or reports. */
    public static synchronized void start() {
        sessions.clear();
        balances.clear();
        reports.clear();
        offerTitle = "Castle Builder";
        offerText = "Build your first tower and earn 25 coins";
        ExampleHosts.serve("nativex.example", NativexServer::handle);
    }

    /** Adds to the balance the server holds for the device in a currency. */
    public static synchronized void giveBalance(String currency, int amount) {
        balances.merge(currency, amount, Integer::sum);
    }

    public static synchronized int balance(String currency) {
        return balances.getOrDefault(currency, 0);
    }

    /** The ids of the sessions open now. */
    public static synchronized Set<Long> openSessions() {
        return new TreeSet<>(sessions.keySet());
    }

    /** The advertiser reports received, in order, each with its "Report" kind (AppRun, Action). */
    public static synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (exchange.getRequestMethod().equals("GET")) {
            if (path.equals("/FeaturedOffer/Image")) {
                ExampleHosts.reply(exchange, 200, "image/png", image(ExampleHosts.query(exchange).get("OfferId")));
            } else if (path.equals("/Afpp") || path.equals("/Maap")) {
                wall(exchange, path.equals("/Afpp"));
            } else {
                ExampleHosts.reply(exchange, 404, "text/plain", "unknown path " + path);
            }
            return;
        }
        JsonObject request = JsonParser.parseString(new String(ExampleHosts.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        int appId = request.get("AppId").getAsInt();
        JsonObject answer = new JsonObject();
        synchronized (NativexServer.class) {
            if (appId <= 0) {
                ExampleHosts.reply(exchange, 400, "text/plain", "no app id");
                return;
            }
            switch (path) {
                case "/Session/Create":
                    sessions.put(++lastSession, appId);
                    answer.addProperty("SessionId", lastSession);
                    break;
                case "/Session/End":
                    long ended = request.get("SessionId").getAsLong();
                    if (sessions.remove(ended) == null) {
                        ExampleHosts.reply(exchange, 404, "text/plain", "no open session " + ended);
                        return;
                    }
                    answer.addProperty("SessionId", ended);
                    break;
                case "/Balance/Get":
                    JsonArray held = new JsonArray();
                    balances.forEach((currency, amount) -> {
                        if (amount > 0) {
                            held.add(balanceJson(currency, amount));
                        }
                    });
                    answer.add("Balances", held);
                    break;
                case "/Balance/Redeem":
                    redeem(request.getAsJsonArray("Balances"), answer);
                    break;
                case "/FeaturedOffer/Get":
                    answer.addProperty("Title", offerTitle);
                    answer.addProperty("Text", offerText);
                    answer.addProperty("ImageUrl", base + "FeaturedOffer/Image?OfferId=" + appId);
                    answer.addProperty("ClickUrl", base + "Afpp?ClickedFromNative=false&SessionId=" + request.get("SessionId").getAsLong());
                    break;
                case "/Advertiser/AppRun":
                case "/Advertiser/Action":
                    request.addProperty("Report", path.substring("/Advertiser/".length()));
                    reports.add(request);
                    answer.addProperty("Recorded", reports.size());
                    break;
                default:
                    ExampleHosts.reply(exchange, 404, "text/plain", "unknown path " + path);
                    return;
            }
        }
        ExampleHosts.reply(exchange, 200, "application/json", answer.toString());
    }

    /** Takes each asked amount off what is held; what isn't held becomes a violation. */
    private static void redeem(JsonArray asked, JsonObject answer) {
        JsonArray messages = new JsonArray();
        JsonArray violations = new JsonArray();
        for (JsonElement element : asked) {
            String currency = element.getAsJsonObject().get("Currency").getAsString();
            int amount = element.getAsJsonObject().get("Amount").getAsInt();
            int held = balances.getOrDefault(currency, 0);
            if (amount <= held) {
                balances.put(currency, held - amount);
                messages.add("You earned " + amount + " " + currency + ".");
            } else {
                violations.add(amount + " " + currency + " asked, " + held + " held.");
            }
        }
        answer.add("Messages", messages);
        answer.add("Violations", violations);
    }

    private static JsonObject balanceJson(String currency, int amount) {
        JsonObject balance = new JsonObject();
        balance.addProperty("Currency", currency);
        balance.addProperty("Amount", String.valueOf(amount));
        return balance;
    }

    /** The wall page of an open session: the offer, and for the rewarded wall the balances held. */
    private static void wall(HttpExchange exchange, boolean rewarded) throws IOException {
        String session = ExampleHosts.query(exchange).get("SessionId");
        StringBuilder page = new StringBuilder("<html><body>");
        synchronized (NativexServer.class) {
            if (session == null || !session.matches("\\d+") || !sessions.containsKey(Long.parseLong(session))) {
                ExampleHosts.reply(exchange, 404, "text/html", "<html><body>No open session " + session + "</body></html>");
                return;
            }
            page.append("<h1>Offers for session ").append(session).append("</h1><p>").append(offerTitle)
                    .append(": ").append(offerText).append("</p>");
            if (rewarded) {
                balances.forEach((currency, amount) -> page.append("<p>").append(amount).append(' ').append(currency).append(" to redeem</p>"));
            }
        }
        ExampleHosts.reply(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    /** A 32-pixel disc whose colour follows the offer's id (its app's). */
    private static byte[] image(String offerId) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(offerId == null ? 0x808080 : offerId.hashCode() & 0xffffff));
        graphics.fillOval(0, 0, 32, 32);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
