// Stand-in for the legacy AdMob SDK's ad request (com.google.ads.AdRequest) and its error codes.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        /**
         * Only NO_FILL exists here; the AdMob SDK also has other error codes, such as
         * NETWORK_ERROR.
         */
        NO_FILL
    }
}
