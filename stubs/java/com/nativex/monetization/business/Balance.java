// Stand-in for the ad SDK's balance record (com.nativex.monetization.business.Balance): one
// currency's amount as the server sends it; the currency goes back to the server on redeem.
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

public class Balance {
	@SerializedName("Currency")
	private String currency;

	@SerializedName("Amount")
	private String amount;

	public String getAmount() {
		return amount;
	}
}
