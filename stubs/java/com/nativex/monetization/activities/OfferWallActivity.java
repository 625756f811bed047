// Stand-in for the ad SDK's offer-wall activity (package and name chosen here; the SDK's
// ActivityManager starts it): a web view on the wall's URL; closing it reports the action complete.
package com.nativex.monetization.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nativex.monetization.Constants;
import com.nativex.monetization.manager.SDKResultManager;

public class OfferWallActivity extends Activity {
	public static final String EXTRA_ACTION_ID = "ActionId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wall = new WebView(this);
		wall.setWebViewClient(new WebViewClient());
		setContentView(wall);
		wall.loadUrl(getIntent().getStringExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			SDKResultManager.actionComplete(getIntent().getIntExtra(EXTRA_ACTION_ID, 0));
		}
	}
}
