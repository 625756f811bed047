// Stand-in for the ad SDK's session keeping (com.nativex.monetization.manager.SessionManager):
// one session at a time, asked of the server through ServerRequestManager.
package com.nativex.monetization.manager;

import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.listeners.SessionListener;

public class SessionManager {
	private static long sessionId = -1;
	private static boolean creating;

	public static void createSession() {
		createSession(null);
	}

	/** Asks for a session unless one is held or on its way; offline, the listener hears false. */
	public static void createSession(SessionListener listener) {
		if (hasSession() || creating) {
			if (listener != null && hasSession()) {
				listener.onSessionResult(true);
			}
			return;
		}
		if (!NetworkConnectionManager.getInstance(MonetizationSharedDataManager.getContext()).isConnected()) {
			if (listener != null) {
				listener.onSessionResult(false);
			}
			return;
		}
		creating = true;
		ServerRequestManager.getInstance().createSession(listener);
	}

	public static void endSession() {
		if (hasSession()) {
			ServerRequestManager.getInstance().endSession(null, false);
		}
	}

	public static boolean hasSession() {
		return sessionId != -1;
	}

	/** The session's id, -1 without one. */
	public static long getSessionId() {
		return sessionId;
	}

	/** Set by ServerRequestManager with the server's id, or -1 when no session was made. */
	public static void setSession(long id) {
		creating = false;
		sessionId = id;
	}
}
