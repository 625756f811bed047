// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoyNotifier): the points balance that was
// asked for.
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
