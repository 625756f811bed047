// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoyConnectNotifier): what came of the
// connect request.
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
