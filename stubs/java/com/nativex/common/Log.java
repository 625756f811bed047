// Stand-in for the ad SDK's logger (com.nativex.common.Log): android.util.Log under one tag,
// written only while logging is enabled.
package com.nativex.common;

public class Log {
	private static final String TAG = "nativeX";
	private static boolean enabled;

	public static void enableLogging(boolean shouldLog) {
		enabled = shouldLog;
	}

	public static void d(String message) {
		if (enabled) {
			android.util.Log.d(TAG, message);
		}
	}

	public static void e(String message) {
		if (enabled) {
			android.util.Log.e(TAG, message);
		}
	}

	public static void e(String message, Throwable throwable) {
		if (enabled) {
			android.util.Log.e(TAG, message, throwable);
		}
	}
}
