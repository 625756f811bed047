// Stand-in for the ad SDK's install-referrer receiver (com.nativex.advertiser.ReferralReceiver):
// keeps the install's "referrer" extra for the advertiser's app-run report.
package com.nativex.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
	private static final String PREFERENCES = "com.nativex.advertiser";
	private static final String REFERRER = "Referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(REFERRER, referrer).apply();
		}
	}

	/** The kept referrer, or null when none has been received. */
	static String getReferrer(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REFERRER, null);
	}
}
