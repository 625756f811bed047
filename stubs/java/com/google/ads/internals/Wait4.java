// Stand-in for the banner-ad SDK's waiter type (com.google.ads.internals.Wait4): what WaitThread
// waits on.
package com.google.ads.internals;

public interface Wait4 {
    void callback();

    boolean ShouldWait();

    void printTimeOut();
}
