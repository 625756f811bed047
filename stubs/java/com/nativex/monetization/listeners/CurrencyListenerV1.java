// Stand-in for the ad SDK's redeem listener (com.nativex.monetization.listeners.CurrencyListenerV1):
// handed the balances a redeem transferred, an empty list when there were none.
package com.nativex.monetization.listeners;

import com.nativex.monetization.business.Balance;

import java.util.List;

public interface CurrencyListenerV1 extends CurrencyListenerBase {
	void onRedeem(List<Balance> balances);
}
