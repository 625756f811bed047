// Stand-in for the ad SDK's screen measure (com.nativex.monetization.manager.DensityManager).
package com.nativex.monetization.manager;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DensityManager {

	/** The screen's diagonal in inches. */
	public static double getDeviceScreenSize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
	}
}
