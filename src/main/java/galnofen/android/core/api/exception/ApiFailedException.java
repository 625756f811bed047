/*
 * An ApiException that also carries the HTTP method, status code and ApiError of a failed call.
 * All three are fixed at construction and read back through getters.
 */
package galnofen.android.core.api.exception;

import galnofen.android.core.api.ApiError;

public class ApiFailedException extends ApiException {

    /**
     * Constructors store whatever is passed, null included.
     */
    private final ApiError error;
    private final String httpMethod;
    private final int statusCode;

    public ApiFailedException(String detailMessage, String httpMethod,
                              int statusCode, ApiError error) {
        super(detailMessage);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    public ApiFailedException(String detailMessage, Throwable cause,
                              String httpMethod, int statusCode, ApiError error) {
        super(detailMessage, cause);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    public ApiFailedException(Throwable e, String httpMethod, int statusCode,
                              ApiError error) {
        super(e);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Prefixes the inherited text with method and status. For example, method GET and status
        // 404 give "HTTP FAILED method: GET status: 404 " followed by super.toString().
        return String.format("HTTP FAILED method: %s status: %s ", httpMethod,
                statusCode)
                + super.toString();
    }

}
