// Stand-in for the host game's SDK configuration: the Configuration class that the host names in
// its manifest meta-data galnofen.android.config.class, built by the SDK with its no-arg
// constructor. It hands the SDK the host's API key and its bundled envars. A test may bundle
// other envars (testutil.Sdk.boot does) or use another key; reset() puts the host's back.
package standin;

import galnofen.android.core.configuration.Configuration;

public class HostConfiguration implements Configuration {
    /** The host's API key, the one the API server stand-in accepts. */
    public static final String API_KEY = "host-game-api-key";
    /**
     * The envars the host game bundles; each plugin in the build that needs envars has its namespace here,
     * but AdColony, whose init needs the store that the API session brings after boot.
     */
    public static final String BUNDLED_ENVARS = "{\"galnofen\":{\"cargo\":{}},\"appevent\":{},\"virtualstore\":{},\"googleiap\":{},"
            + "\"webview\":{\"baseUrl\":\"http://pages.webview.example/webview\"},\"aarki\":{\"appId\":\"host-game\",\"baseUrl\":\"http://pages.webview.example/aarki?src=%s\"},"
            + "\"facebook\":{\"appId\":\"host-game-fb\"},\"googlepush\":{\"senderIds\":[\"host-game-push\"]},"
            + "\"hockeyapp\":{\"appId\":\"host-game-hockeyapp\"},"
            + "\"dorlatro\":{\"appId\":1207,\"appKey\":\"host-game-dorlatro-key\"},\"inmobi\":{\"appId\":\"host-game-inmobi-id\"},"
            + "\"w3i\":{\"appId\":7301,\"applicationName\":\"Host Game\"},"
            + "\"admob\":{\"appId\":\"host-game-admob\"},\"chartboost\":{\"appId\":\"host-game-cb\",\"appSecret\":\"host-game-cb-sig\"},"
            + "\"flurry\":{\"apiKey\":\"host-game-flurry\"},\"googleanalytics\":{\"trackingId\":\"UA-7301\"},"
            + "\"kochava\":{\"appId\":\"host-game-kochava\"},\"linefreecoin\":{},"
            + "\"mobileapptracking\":{\"advertiserId\":\"host-game-mat\",\"appKey\":\"host-game-mat-key\"},"
            + "\"mopub\":{\"bannerAds\":{\"adUnitId\":{\"320x50\":\"host-game-mopub\"}}},"
            + "\"tapjoy\":{\"appId\":\"host-game-tapjoy\",\"appSecret\":\"host-game-tapjoy-secret\"},"
            + "\"trialpay\":{\"integrationCode\":\"host-game-trialpay\"}}";

    public static volatile String apiKey = API_KEY;
    public static volatile String envars = BUNDLED_ENVARS;

    /** Starts the API server stand-in and the servers that the bundled envars' plugins reach at boot (Dorlatro, W3i). */
    public static void startServers() {
        ApiServer.start();
        DorlatroTrackServer.start();
        NativexServer.start();
    }

    public static void reset() {
        apiKey = API_KEY;
        envars = BUNDLED_ENVARS;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getBundleConfiguration() {
        return envars;
    }

    @Override
    public String getExtraApiParams() {
        return null;
    }
}
