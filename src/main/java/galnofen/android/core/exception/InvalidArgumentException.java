package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Subtype of GalnofenException, so handlers for GalnofenException also catch it.
 */
public class InvalidArgumentException extends GalnofenException {
    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidArgumentException(Throwable cause) {
        super(cause);
    }
}
