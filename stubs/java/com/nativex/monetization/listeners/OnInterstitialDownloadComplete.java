// Stand-in for the ad SDK's interstitial callback (com.nativex.monetization.listeners.
// OnInterstitialDownloadComplete): told that an interstitial kept for later is ready.
package com.nativex.monetization.listeners;

public interface OnInterstitialDownloadComplete {
	void onDownloadComplete();
}
