// Stand-in for the AppDriver SDK's context holder (net.jalnedor.appdriver.sdk.compress.ContextHolder):
// the application context the SDK was started with.
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

public final class ContextHolder {
    public static Context appContext;

    private ContextHolder() {
    }
}
