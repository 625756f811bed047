// Stand-in for the ad SDK's result listener (com.nativex.monetization.listeners.OnSDKResult):
// told each action's result with the action's id.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.SDKResult;

public interface OnSDKResult {
	void onResult(SDKResult result, Integer actionId);
}
