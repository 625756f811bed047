// Stand-in for the AdColony ad servers. ads.example (HTTP, through ExampleHosts) serves the skin
// resource list and its images, the ad config of each zone this server fills (one rewarded V4VC video
// with its end-panel image, each a small file it serves, with their SHA-1), and the V4VC reward
// confirm. www.tracking.example and www.ads.example (raw sockets to port 80, through SocketHosts)
// take the tracking calls, answered "Success" (a V4VC impression also gets the reward marker with a
// confirm URL here), and the analytics (session) calls. It keeps what it was sent.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AdColonyServer {
    /** The zones this server fills, each with its daily V4VC play cap. */
    public static final Map<String, Integer> zones = new ConcurrentHashMap<>();
    /** When set, tracking and analytics calls fail: the answer holds no "Success". */
    public static volatile boolean failing;
    /** The query of each ad config request. */
    public static final List<Map<String, String>> configRequests = new CopyOnWriteArrayList<>();
    /** The action of each tracking call, with " failed" where it failed. */
    public static final List<String> tracking = new CopyOnWriteArrayList<>();
    /** The body of each analytics call taken. */
    public static final List<String> sessions = new CopyOnWriteArrayList<>();

    static final String[] SKINS = {"close-button-normal", "close-button-pushed", "info-icon-normal", "info-icon-pushed",
            "buy-icon-normal", "buy-icon-pushed", "replay-icon-normal", "replay-icon-pushed", "continue-icon-normal",
            "continue-icon-pushed", "v4vc-alert-bg@2x", "v4vc-alert-logo@2x", "v4vc-btn-confirm@2x", "v4vc-btn-cancel@2x"};
    static final String MEDIA = "http://ads.example/clients/media/";
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Set<String> unconfirmed = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger impressions = new AtomicInteger();

    private AdColonyServer() {
    }

    /** Registers the hosts and starts with no zones and nothing kept. */
    public static void start() {
        zones.clear();
        failing = false;
        configRequests.clear();
        tracking.clear();
        sessions.clear();
        ExampleHosts.serve("ads.example", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = ExampleHosts.query(exchange);
            if (path.equals("/clients/skins/resource_json_iphone.json")) {
                ExampleHosts.reply(exchange, 200, "application/json", resources());
            } else if (path.equals("/clients/index.php") && "adConfig".equals(query.get("action"))) {
                configRequests.add(query);
                ExampleHosts.reply(exchange, 200, "application/json", adConfig(query.get("zid")));
            } else if (path.equals("/clients/vc_confirm")) {
                ExampleHosts.reply(exchange, 200, "text/plain", unconfirmed.remove(query.get("id")) ? "vc_success" : "vc_failure");
            } else if (files.containsKey(path)) {
                ExampleHosts.reply(exchange, 200, "application/octet-stream", files.get(path));
            } else {
                ExampleHosts.reply(exchange, 404, "text/plain", "no such file");
            }
        });
        SocketHosts.serve("www.tracking.example", (path, body) -> {
            String action = path.replaceFirst(".*[?&]action=([^&]*).*", "$1");
            if (failing) {
                tracking.add(action + " failed");
                return "Error";
            }
            tracking.add(action);
            if (action.equals("acVidImpressionTrack") && body.contains("\"is_vc_zone\":\"YES\"")) {
                String id = String.valueOf(impressions.incrementAndGet());
                unconfirmed.add(id);
                return "Success{|V4VC|}http://ads.example/clients/vc_confirm?id=" + id + "{|V4VC|}";
            }
            return "Success";
        });
        SocketHosts.serve("www.ads.example", (path, body) -> {
            if (failing || !path.contains("action=appTrack")) {
                return "Error";
            }
            sessions.add(body);
            return "{\"status\":\"success\"}";
        });
    }

    private static String resources() throws IOException {
        StringBuilder list = new StringBuilder();
        for (String key : SKINS) {
            String path = "/clients/skins/" + key + ".png";
            files.put(path, png(64, 64, key.hashCode()));
            list.append(list.length() == 0 ? "" : ",").append("{\"key\":\"").append(key)
                    .append("\",\"location\":\"http://ads.example").append(path).append("\"}");
        }
        return "{\"resources\":[" + list + "]}";
    }

    private static String adConfig(String zone) throws IOException {
        Integer playcap = zones.get(zone);
        if (playcap == null) {
            return "[]";
        }
        byte[] video = ("placeholder video of zone " + zone + "\n").repeat(32).getBytes();
        byte[] image = png(480, 320, zone.hashCode());
        files.put("/clients/media/" + zone + ".mp4", video);
        files.put("/clients/media/" + zone + ".png", image);
        return "[{\"zone\":\"" + zone + "\",\"type\":\"fullscreen-video\",\"active\":\"YES\","
                + "\"uses_virtual_currency\":\"YES\",\"vc_playcap\":" + playcap + ",\"vc_reward_name\":\"coins\","
                + "\"vc_reward_amount\":10,\"vc_client_side\":\"NO\",\"data\":{\"frequency\":5,\"interval\":0,"
                + "\"allow_rotation\":\"NO\",\"campaign\":[[[{\"adid\":\"" + zone + "-ad\",\"videoid\":\"" + zone + "X1\","
                + "\"url\":\"" + MEDIA + zone + ".mp4\",\"vidhash\":\"" + sha1(video) + "\","
                + "\"image\":\"" + MEDIA + zone + ".png\",\"imghash\":\"" + sha1(image) + "\","
                + "\"sponserpage\":\"http://ads.example/clients/info/" + zone + "\","
                + "\"appstorelink\":\"market://details?id=example." + zone + "\"}]]]}}]";
    }

    /** A one-colour placeholder image. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
