// Stand-in for the ad SDK's connectivity check (com.nativex.advertiser.NetworkConnectionManager):
// asks the ConnectivityManager of the context it was last given.
package com.nativex.advertiser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionManager {
	private static NetworkConnectionManager instance;
	private final Context context;

	private NetworkConnectionManager(Context context) {
		this.context = context;
	}

	/** Keeps the given context's application context; a null context keeps the last one. */
	public static synchronized NetworkConnectionManager getInstance(Context context) {
		if (context != null) {
			instance = new NetworkConnectionManager(context.getApplicationContext());
		}
		return getInstance();
	}

	public static synchronized NetworkConnectionManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("NetworkConnectionManager has not been given a context.");
		}
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
