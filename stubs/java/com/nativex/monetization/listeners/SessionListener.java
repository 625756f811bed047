// Stand-in for the ad SDK's session listener (com.nativex.monetization.listeners.SessionListener):
// told whether a session request (create or end) succeeded.
package com.nativex.monetization.listeners;

public interface SessionListener {
	void onSessionResult(boolean success);
}
