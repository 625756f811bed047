/*
 * An ApiException subtype for timeouts, so callers can catch them apart from other API failures;
 * its constructors only delegate.
 */
package galnofen.android.core.api.exception;

public class ApiTimeoutException extends ApiException {

    public ApiTimeoutException(String detailMessage) {
        super(detailMessage);
    }

    public ApiTimeoutException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public ApiTimeoutException(Throwable e) {
        super(e);
    }

}
