/*
 * Base exception for API errors; each constructor passes its message and cause unchanged to
 * GalnofenException.
 */
package galnofen.android.core.api.exception;

import galnofen.android.GalnofenException;

public class ApiException extends GalnofenException {

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public ApiException(Throwable e) {
        super(e);
    }

}
