// Stand-in for the ad SDK's dialog click listener (com.nativex.monetization.listeners.
// ClickListenerBase): told the action type (rate or upgrade) whose button was pressed.
package com.nativex.monetization.listeners;

public interface ClickListenerBase {
	void onClick(int actionType);
}
