// Stand-in for the ad SDK's non-reward banner (com.nativex.monetization.nonreward.NonRewardBanner):
// a web view on the non-reward wall page of the current session, under the id the SDK checks.
package com.nativex.monetization.nonreward;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nativex.common.ServerConfig;
import com.nativex.monetization.manager.SessionManager;

public class NonRewardBanner extends WebView {
	private ViewGroup parent;

	public NonRewardBanner(Context context) {
		super(context);
		setId(324243);
		loadUrl(ServerConfig.applyConfiguration("Maap?SessionId=") + SessionManager.getSessionId());
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	/** Takes the banner out of the container it was given. */
	void remove() {
		if (parent != null) {
			parent.removeView(this);
			parent = null;
		}
	}
}
