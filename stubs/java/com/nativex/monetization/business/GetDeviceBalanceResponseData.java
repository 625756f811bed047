// Stand-in for the ad SDK's device-balance answer (com.nativex.monetization.business.
// GetDeviceBalanceResponseData): the balances the server holds for the device.
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetDeviceBalanceResponseData {
	@SerializedName("Balances")
	private List<Balance> balances;

	public List<Balance> getBalances() {
		return balances;
	}
}
