// Stand-in for the InMobi SDK's ad-request callback type (com.inmobi.androidsdk.impl.net.HttpRequestCallback).
package com.inmobi.androidsdk.impl.net;

public interface HttpRequestCallback {
    void notifyResult(int status, Object result);
}
