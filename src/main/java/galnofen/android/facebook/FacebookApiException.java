/*
 * Carries a failed Graph API request's HTTP status together with Facebook's error code, type and
 * message to FacebookApiCallback.onFacebookApiFail. The message also goes to the GalnofenException
 * constructor, and toString prints all four fields.
 */
package galnofen.android.facebook;

import galnofen.android.GalnofenException;

public class FacebookApiException extends GalnofenException {
    private int requestStatusCode;
    private String errorType;
    private int errorCode;
    private String errorMessage;

    /**
     * Parameter order is status, code, type, message, which differs from the field declaration
     * order, so callers must not swap the two ints or the two strings.
     */
    public FacebookApiException(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        super(errorMessage);

        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public String getErrorType() {
        return errorType;
    }
    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    @Override
    public String toString() {
        // For example, status 400, code 100, type "T" and message "m" print as
        // FacebookApiException{requestStatusCode=400, errorCode=100, errorType='T',
        // errorMessage='m'}.
        return "FacebookApiException{" +
                "requestStatusCode=" + requestStatusCode +
                ", errorCode=" + errorCode +
                ", errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
