// Stand-in for the InMobi SDK's ad-request failure (com.inmobi.androidsdk.impl.AdException): the
// error code, the impression id and the HTTP status of the failed request.
package com.inmobi.androidsdk.impl;

import com.inmobi.androidsdk.IMAdRequest;

public class AdException extends Exception {
    private final IMAdRequest.ErrorCode errorCode;
    private final String impressionId;
    private final int httpCode;

    public AdException(IMAdRequest.ErrorCode errorCode, String impressionId, int httpCode) {
        super(errorCode + " (HTTP " + httpCode + ")");
        this.errorCode = errorCode;
        this.impressionId = impressionId;
        this.httpCode = httpCode;
    }

    public IMAdRequest.ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
