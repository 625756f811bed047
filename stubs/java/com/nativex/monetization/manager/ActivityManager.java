// Stand-in for the ad SDK's activity launcher (com.nativex.monetization.manager.ActivityManager):
// opens OfferWallActivity on a wall's URL in a new task.
package com.nativex.monetization.manager;

import android.content.Context;
import android.content.Intent;

import com.nativex.common.ServerConfig;
import com.nativex.monetization.Constants;
import com.nativex.monetization.activities.OfferWallActivity;

public class ActivityManager {

	/** The rewarded offer wall: here the web wall page of the current session. */
	public void startOfferWallActivity(Context context) {
		startWebOfferWallActivity(context, ServerConfig.applyConfiguration("Afpp?ClickedFromNative=false&SessionId=")
				+ SessionManager.getSessionId(), 1);
	}

	public void startWebOfferWallActivity(Context context, String url, int actionId) {
		Intent intent = new Intent(context, OfferWallActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL, url);
		intent.putExtra(OfferWallActivity.EXTRA_ACTION_ID, actionId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
