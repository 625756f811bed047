// Stand-in for the ad SDK's non-reward ads (com.nativex.monetization.nonreward.NonRewardManager):
// the banner is a NonRewardBanner made on the spot, so one is always at hand; the interstitial is
// the non-reward wall page in OfferWallActivity, kept as pending in the preferences until shown.
package com.nativex.monetization.nonreward;

import android.content.Context;

import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.listeners.BannerCreated;
import com.nativex.monetization.listeners.OnInterstitialDownloadComplete;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;

public class NonRewardManager {
	private static NonRewardBanner banner;

	public static boolean createBanner(Context context, BannerCreated listener) {
		return createBanner(context, listener, true);
	}

	/** Offline there is no banner; otherwise the listener gets it at once. */
	public static boolean createBanner(Context context, BannerCreated listener, boolean waitForCachedIfNoBanner) {
		if (!NetworkConnectionManager.getInstance(context).isConnected()) {
			return false;
		}
		if (banner == null) {
			banner = new NonRewardBanner(context);
		}
		if (listener != null) {
			listener.bannerCreated(banner);
		}
		return true;
	}

	public static void destroyBanner() {
		if (banner != null) {
			banner.remove();
			banner.destroy();
			banner = null;
		}
	}

	/** Themes change nothing in this stand-in's plain views. */
	public static void setInterstitialTheme(int themeId) {
	}

	public static void setBannerTheme(int themeId) {
	}

	/** Keeps an interstitial for the session, then shows it now or tells the listener it is ready. */
	public static boolean createInterstitial(Context context, OnInterstitialDownloadComplete listener, boolean playNow) {
		if (!NetworkConnectionManager.getInstance(context).isConnected()) {
			return false;
		}
		new SharedPreferenceManager(context).storePendingInterstitial(
				ServerConfig.applyConfiguration("Maap?SessionId=") + SessionManager.getSessionId());
		if (playNow) {
			return showPendingInterstitial(context);
		}
		if (listener != null) {
			listener.onDownloadComplete();
		}
		return true;
	}

	public static boolean showPendingInterstitial(Context context) {
		SharedPreferenceManager preferences = new SharedPreferenceManager(context);
		String url = preferences.loadPendingInterstitial();
		if (url == null) {
			return false;
		}
		preferences.clearInterstitialData();
		new ActivityManager().startWebOfferWallActivity(context, url, 5);
		return true;
	}
}
