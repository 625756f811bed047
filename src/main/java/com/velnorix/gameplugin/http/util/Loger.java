/*
 * Static pass-throughs to android.util.Log at info, debug, warning and error level, the last with
 * a throwable, adding no filtering or formatting of their own.
 */
package com.velnorix.gameplugin.http.util;

import android.util.Log;

public class Loger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
