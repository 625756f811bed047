// Stand-in for the ad SDK's dialog inputs (com.nativex.monetization.DialogInputs): the currency
// and icon that the rate-my-app and upgrade-my-app dialogs show.
package com.nativex.monetization;

import android.graphics.drawable.Drawable;

public class DialogInputs {
	private String currencyName;
	private int currencyAmount;
	private Drawable icon;

	public String getCurrencyName() {
		return currencyName;
	}

	public int getCurrencyAmount() {
		return currencyAmount;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public void setCurrencyAmount(int currencyAmount) {
		this.currencyAmount = currencyAmount;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
