/*
 * Holds the outcome of a billing operation as a response code and a message that already carries
 * that code.
 */
package galnofen.android.iap.google.impl.util;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 is success)
 * or one of IabHelper's own negative codes, and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the stored message: "Item owned" with response 7 becomes "Item
        // owned (response: 7)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only IabHelper's OK code counts as success, so every other code is a failure, including
        // the negative ones.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
