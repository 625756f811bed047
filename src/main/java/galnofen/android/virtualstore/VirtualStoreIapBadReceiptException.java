/*
 * The type passed to purchaseFail when a verification API error has subtype "BAD_RECEIPT"; it adds
 * no state over VirtualStoreException.
 */
package galnofen.android.virtualstore;

public class VirtualStoreIapBadReceiptException extends VirtualStoreException {

	public VirtualStoreIapBadReceiptException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreIapBadReceiptException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreIapBadReceiptException(Throwable throwable) {
		super(throwable);
	}
	
}
