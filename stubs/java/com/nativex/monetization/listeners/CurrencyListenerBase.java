// Stand-in for the ad SDK's currency listener type (com.nativex.monetization.listeners.
// CurrencyListenerBase): what the redeem calls take and the shared data keeps.
package com.nativex.monetization.listeners;

public interface CurrencyListenerBase {
}
