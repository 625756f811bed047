// Stand-in for the ad SDK's result kinds (com.nativex.monetization.enums.SDKResult).
package com.nativex.monetization.enums;

public enum SDKResult {
	ACTION_COMPLETE,
	ACTION_FAILED
}
