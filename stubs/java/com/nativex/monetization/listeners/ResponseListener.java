// Stand-in for the ad SDK's request listener (com.nativex.monetization.listeners.ResponseListener).
package com.nativex.monetization.listeners;

public interface ResponseListener {
	void onComplete(boolean success);
}
