// Stand-in for the InMobi SDK's common settings (com.inmobi.commons.IMCommonUtil): the log level,
// which commons.internal.Log follows.
package com.inmobi.commons;

import android.util.Log;

public final class IMCommonUtil {
    public enum LOG_LEVEL {
        NONE, DEBUG
    }

    private static LOG_LEVEL logLevel = LOG_LEVEL.NONE;

    private IMCommonUtil() {
    }

    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
        Log.i("InMobi", "log level " + level);
    }

    public static LOG_LEVEL getLogLevel() {
        return logLevel;
    }
}
