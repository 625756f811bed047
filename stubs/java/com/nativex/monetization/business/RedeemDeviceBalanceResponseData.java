// Stand-in for the ad SDK's redeem answer (com.nativex.monetization.business.
// RedeemDeviceBalanceResponseData): the messages and violations the server gives for a redeem.
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RedeemDeviceBalanceResponseData {
	@SerializedName("Messages")
	private List<String> messages;

	@SerializedName("Violations")
	private List<String> violations;

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getViolations() {
		return violations;
	}
}
