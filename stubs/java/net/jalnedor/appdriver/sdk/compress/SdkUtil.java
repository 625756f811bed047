// Stand-in for the AppDriver SDK's helpers (net.jalnedor.appdriver.sdk.compress.SdkUtil): error
// logging, the screen orientation, and the GET its server calls go through
// (http://sdk.appdriver.example/). Logging to the log service is on once the SDK has its context.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class SdkUtil {
    public static final String SERVER = "http://sdk.appdriver.example/";

    private SdkUtil() {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static void applyOrientation(Activity activity, String orientation) {
        activity.setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static boolean isLoggingEnabled() {
        return ContextHolder.appContext != null;
    }

    /** The body of a GET to the AppDriver server; a status of 400 or more is an IOException. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
