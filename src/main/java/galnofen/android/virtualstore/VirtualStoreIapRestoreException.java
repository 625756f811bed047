/*
 * A VirtualStoreException subtype with no extra state, distinguishable only by type; each
 * constructor forwards message and cause unchanged.
 */
package galnofen.android.virtualstore;

public class VirtualStoreIapRestoreException extends VirtualStoreException {

	public VirtualStoreIapRestoreException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreIapRestoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreIapRestoreException(Throwable throwable) {
		super(throwable);
	}
}
