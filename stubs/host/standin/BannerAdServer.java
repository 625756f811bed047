// Stand-in for the banner-ad server (sdk.api.ads.example) and the app download host its ads link to
// (www.apps.example):
// - GET /ads/do.ashx?type=get|getall&screenwidth=&touchedid={"array":[ids]}&...: the ads of `catalogue`
//   the user has not tapped, as {"ads":[{"id","image","link"}]} (get: the first one only); each
//   request's query is kept in `requests`;
// - GET /ads/do.ashx?type=view|click&id=&imei=&appname=: a report, kept in `reports`, answered with
//   how many of that type the ad has had;
// - GET /static/img/close.png, /static/img/default.jpg, /static/img/ad<id>.png?w=: plain one-colour
//   images (an ad image is as wide as the screen width asked for);
// - GET www.apps.example/d?id=: the advertised app, a placeholder APK.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAdServer {
    private static final String HOST = "http://sdk.api.ads.example";
    /** The ids of the ads on offer. */
    public static final List<Integer> catalogue = new CopyOnWriteArrayList<>(List.of(1, 2, 3));
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private BannerAdServer() {
    }

    public static void start() {
        ExampleHosts.serve("sdk.api.ads.example", BannerAdServer::ads);
        ExampleHosts.serve("www.apps.example", exchange -> {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            // The body is a zip holding one empty text entry and no AndroidManifest.xml, so it is
            // an APK only by its content type; Android's package installer cannot parse it, unlike
            // a real app download.
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("app-" + ExampleHosts.query(exchange).get("id") + ".txt"));
            }
            ExampleHosts.reply(exchange, 200, "application/vnd.android.package-archive", apk.toByteArray());
        });
    }

    private static void ads(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ExampleHosts.query(exchange);
        if (path.equals("/static/img/close.png")) {
            ExampleHosts.reply(exchange, 200, "image/png", image(64, 64, Color.GRAY, "png"));
        } else if (path.equals("/static/img/default.jpg")) {
            ExampleHosts.reply(exchange, 200, "image/jpeg", image(720, 94, Color.ORANGE, "jpg"));
        } else if (path.startsWith("/static/img/ad")) {
            int width = Integer.parseInt(query.get("w"));
            ExampleHosts.reply(exchange, 200, "image/png", image(width, Math.max(1, width / 6), Color.BLUE, "png"));
        } else if (!path.equals("/ads/do.ashx")) {
            ExampleHosts.reply(exchange, 404, "text/plain", "unknown path");
        } else if (query.get("type").equals("view") || query.get("type").equals("click")) {
            reports.add(query);
            long count = reports.stream().filter(r -> r.get("type").equals(query.get("type")) && r.get("id").equals(query.get("id"))).count();
            ExampleHosts.reply(exchange, 200, "application/json", "{\"" + query.get("type") + "s\":" + count + "}");
        } else {
            requests.add(query);
            try {
                JSONArray touchedIds = new JSONObject(query.getOrDefault("touchedid", "{\"array\":[]}")).getJSONArray("array");
                Set<Integer> touched = new HashSet<>();
                for (int i = 0; i < touchedIds.length(); i++) {
                    touched.add(touchedIds.getInt(i));
                }
                JSONArray ads = new JSONArray();
                for (int id : catalogue) {
                    if (!touched.contains(id) && (ads.length() == 0 || query.get("type").equals("getall"))) {
                        ads.put(new JSONObject().put("id", id)
                                .put("image", HOST + "/static/img/ad" + id + ".png?w=" + query.get("screenwidth"))
                                .put("link", "http://www.apps.example/d?id=" + id));
                    }
                }
                ExampleHosts.reply(exchange, 200, "application/json", new JSONObject().put("ads", ads).toString());
            } catch (JSONException e) {
                ExampleHosts.reply(exchange, 400, "text/plain", e.toString());
            }
        }
    }

    private static byte[] image(int width, int height, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
