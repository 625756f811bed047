// Stand-in for the InMobi SDK's ad request (com.inmobi.androidsdk.IMAdRequest): only its error codes.
package com.inmobi.androidsdk;

public final class IMAdRequest {
    private IMAdRequest() {
    }

    public enum ErrorCode {
        NO_FILL(204), NETWORK_ERROR(-1);

        private final int errorCode;

        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
