// Stand-in for the InMobi SDK's internal log (com.inmobi.commons.internal.Log): it writes to the
// Android log while IMCommonUtil's log level is DEBUG.
package com.inmobi.commons.internal;

import com.inmobi.commons.IMCommonUtil;

public final class Log {
    private Log() {
    }

    public static void debug(String tag, String message) {
        if (IMCommonUtil.getLogLevel() == IMCommonUtil.LOG_LEVEL.DEBUG) {
            android.util.Log.d(tag, message);
        }
    }

    public static void internal(String tag, String message) {
        if (IMCommonUtil.getLogLevel() == IMCommonUtil.LOG_LEVEL.DEBUG) {
            android.util.Log.v(tag, message);
        }
    }
}
