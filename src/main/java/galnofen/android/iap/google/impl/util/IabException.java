/*
 * Lets the synchronous billing calls fail with a result code; its message is the result's message.
 */
package galnofen.android.iap.google.impl.util;

/**
 * Thrown by IabHelper's synchronous calls when the billing service fails; it carries the result.
 */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
