// Stand-in for the ad SDK's stored data (com.nativex.monetization.manager.SharedPreferenceManager):
// the fetched balances, the redeem answer and a pending interstitial, in the app's preferences.
package com.nativex.monetization.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
	private static final String PREFERENCES = "com.nativex.monetization";
	private static final String BALANCES = "Balances";
	private static final String REDEEM_BALANCE = "RedeemBalance";
	private static final String PENDING_INTERSTITIAL = "PendingInterstitial";
	private static Context context;

	public SharedPreferenceManager(Context context) {
		SharedPreferenceManager.context = context.getApplicationContext();
	}

	/** Uses the context given last; throws after release() until a context is given again. */
	public SharedPreferenceManager() {
		if (context == null) {
			throw new IllegalStateException("SharedPreferenceManager has no context.");
		}
	}

	public String loadBalances() {
		return preferences().getString(BALANCES, null);
	}

	public void storeBalances(String balances) {
		store(BALANCES, balances);
	}

	public String loadRedeemBalance() {
		return preferences().getString(REDEEM_BALANCE, null);
	}

	public void storeRedeemBalance(String redeemBalance) {
		store(REDEEM_BALANCE, redeemBalance);
	}

	public String loadPendingInterstitial() {
		return preferences().getString(PENDING_INTERSTITIAL, null);
	}

	public void storePendingInterstitial(String url) {
		store(PENDING_INTERSTITIAL, url);
	}

	public void clearInterstitialData() {
		store(PENDING_INTERSTITIAL, null);
	}

	public static void release() {
		context = null;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** A null value removes the entry. */
	private void store(String key, String value) {
		SharedPreferences.Editor editor = preferences().edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}
}
