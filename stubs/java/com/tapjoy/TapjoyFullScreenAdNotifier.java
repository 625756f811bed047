// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoyFullScreenAdNotifier): whether a full-
// screen ad is ready to show.
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
