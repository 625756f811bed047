// Stand-in for the Tapjoy SDK's log switch (com.tapjoy.TapjoyLog); it is accepted and not used.
package com.tapjoy;

public final class TapjoyLog {
    private TapjoyLog() {
    }

    /**
     * Does nothing in this stub, unlike Tapjoy, which turns its logging on or off.
     */
    public static void enableLogging(boolean enable) {
    }
}
