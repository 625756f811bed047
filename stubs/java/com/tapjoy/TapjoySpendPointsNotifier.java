// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoySpendPointsNotifier): what came of
// spending points, with the balance left.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
