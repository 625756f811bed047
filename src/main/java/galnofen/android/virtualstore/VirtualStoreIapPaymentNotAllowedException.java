/*
 * Adds nothing to VirtualStoreException beyond its type, which lets handlers single it out; all
 * three constructors pass their arguments straight through.
 */
package galnofen.android.virtualstore;

public class VirtualStoreIapPaymentNotAllowedException extends VirtualStoreException {

	public VirtualStoreIapPaymentNotAllowedException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreIapPaymentNotAllowedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreIapPaymentNotAllowedException(Throwable throwable) {
		super(throwable);
	}
	
}
