// Stand-in for the Dorlatro tracking SDK's settings (it.dorlatro.sdk.compress.TrackConfig): what
// Track stores for the report thread ReportThread.
package it.dorlatro.sdk.compress;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackConfig {
    /** The app's versionCode. */
    public static int versionCode;
    /** The game id. */
    public static int gameId;
    public static Context context;
    /** The game's key. */
    public static String key;
    /** Debug mode: each report and the server's answer are logged. */
    public static boolean debug;
    /** Optional parameters sent with every report. */
    public static Map<String, String> optionalParams = new ConcurrentHashMap<String, String>();
}
