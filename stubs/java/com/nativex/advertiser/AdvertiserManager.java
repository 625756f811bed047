// Stand-in for the ad SDK's advertiser tracking (com.nativex.advertiser.AdvertiserManager): reports
// the app run (with the device's ids and the kept install referrer) and each action taken, as JSON
// POSTs to ServerConfig's base, in order, on its own worker thread.
package com.nativex.advertiser;

import android.app.Activity;
import android.content.Context;

import com.nativex.common.Log;
import com.nativex.common.Request;
import com.nativex.common.Version;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvertiserManager {
	private static Context context;
	private static int appId;
	private static ExecutorService reports;

	public static synchronized void initialize(Activity activity, boolean debug) {
		Log.enableLogging(debug);
		context = activity.getApplicationContext();
		if (reports == null) {
			reports = Executors.newSingleThreadExecutor();
		}
	}

	public static synchronized void appWasRun(int appId) {
		AdvertiserManager.appId = appId;
		Map<String, Object> report = report();
		if (report != null) {
			report.put("Referrer", ReferralReceiver.getReferrer(context));
			report.put("SdkVersion", Version.ADVERTISER);
			send("Advertiser/AppRun", report);
		}
	}

	public static synchronized void actionTaken(int actionId) {
		Map<String, Object> report = report();
		if (report != null) {
			report.put("ActionId", actionId);
			send("Advertiser/Action", report);
		}
	}

	/** Lets the reports already made go out, then drops the context until the next initialize. */
	public static synchronized void release() {
		if (reports != null) {
			reports.shutdown();
			reports = null;
		}
		context = null;
	}

	private static Map<String, Object> report() {
		if (context == null) {
			Log.e("AdvertiserManager: not initialized, report dropped.");
			return null;
		}
		return Request.identity(context, appId, context.getPackageName());
	}

	private static void send(final String path, final Map<String, Object> report) {
		reports.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Request.postJson(path, report);
				} catch (Exception e) {
					Log.e("AdvertiserManager: " + path + " not reported", e);
				}
			}
		});
	}
}
