// Stand-in for the ad SDK's result reporting (com.nativex.monetization.manager.SDKResultManager):
// tells the listener set with setSDKResultListener on the main thread, at once when called there.
package com.nativex.monetization.manager;

import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.OnSDKResult;

public class SDKResultManager {

	public static void actionComplete(int actionId) {
		report(SDKResult.ACTION_COMPLETE, actionId);
	}

	public static void actionFailed(int actionId) {
		report(SDKResult.ACTION_FAILED, actionId);
	}

	private static void report(final SDKResult result, final int actionId) {
		final OnSDKResult listener = MonetizationSharedDataManager.getOnSDKActionResult();
		if (listener == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			listener.onResult(result, actionId);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(result, actionId);
				}
			});
		}
	}
}
