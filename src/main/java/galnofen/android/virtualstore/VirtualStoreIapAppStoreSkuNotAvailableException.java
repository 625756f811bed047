/*
 * A VirtualStoreException subtype with no added state, so handlers can tell it apart by type; each
 * constructor forwards its message and cause unchanged.
 */
package galnofen.android.virtualstore;

public class VirtualStoreIapAppStoreSkuNotAvailableException extends VirtualStoreException {

	public VirtualStoreIapAppStoreSkuNotAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreIapAppStoreSkuNotAvailableException(
			String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreIapAppStoreSkuNotAvailableException(Throwable throwable) {
		super(throwable);
	}
	
}
