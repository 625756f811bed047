// Stand-in for the Facebook SDK 3.x: a login or permission request was refused.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
