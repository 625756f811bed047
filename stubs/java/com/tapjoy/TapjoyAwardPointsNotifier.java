// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoyAwardPointsNotifier): what came of
// awarding points.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
    void getAwardPointsResponse(String currencyName, int pointTotal);

    void getAwardPointsResponseFailed(String error);
}
