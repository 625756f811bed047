// Stand-in for the Dorlatro tracking SDK's settings (it.dorlatro.sdk.compress.d, the name the tree
// uses): what Track stores for the report thread k.
package it.dorlatro.sdk.compress;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class d {
    /** The app's versionCode. */
    public static int a;
    /** The game id. */
    public static int a_4;
    public static Context a_5;
    /** The game's key. */
    public static String a_8;
    /** Debug mode: each report and the server's answer are logged. */
    public static boolean b_5;
    /** Optional parameters sent with every report. */
    public static Map<String, String> b_6 = new ConcurrentHashMap<String, String>();
}
