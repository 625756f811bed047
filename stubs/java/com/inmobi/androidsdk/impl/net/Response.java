// Stand-in for the InMobi SDK's ad response (com.inmobi.androidsdk.impl.net.Response): the ad markup
// and its impression id.
package com.inmobi.androidsdk.impl.net;

public class Response {
    private final String adResponse;
    private final String impressionId;

    public Response(String adResponse, String impressionId) {
        this.adResponse = adResponse;
        this.impressionId = impressionId;
    }

    public String getAdResponse() {
        return adResponse;
    }

    public String getImpressionId() {
        return impressionId;
    }
}
