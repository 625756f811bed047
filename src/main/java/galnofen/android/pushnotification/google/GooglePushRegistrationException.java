/*
 * A GalnofenException subtype that only passes its message up, so callers can catch registration
 * failures apart from other GalnofenExceptions.
 */
package galnofen.android.pushnotification.google;

import galnofen.android.GalnofenException;

/**
 * A registration with Google push that failed for good; the message is the push service's error.
 */
public class GooglePushRegistrationException extends GalnofenException {
    public GooglePushRegistrationException(String message) {
        super(message);
    }
}
