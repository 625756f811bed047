package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Subtype of GalnofenException, so handlers for GalnofenException also catch it.
 */
public class ModuleNotFoundException extends GalnofenException {

    public ModuleNotFoundException(String message) {
        super(message);
    }

    public ModuleNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModuleNotFoundException(Throwable cause) {
        super(cause);
    }

}
