/*
 * Carries a message, a cause, or both. Each constructor passes its arguments unchanged to the
 * matching GalnofenException constructor.
 */
package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Subtype of GalnofenException, so handlers for GalnofenException also catch it.
 */
public class ApplicationNotAuthorizedException extends GalnofenException
{

    public ApplicationNotAuthorizedException(String message)
    {
        super(message);
    }

    public ApplicationNotAuthorizedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ApplicationNotAuthorizedException(Throwable cause)
    {
        super(cause);
    }

}
