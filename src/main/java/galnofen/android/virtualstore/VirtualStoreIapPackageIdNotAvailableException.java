/*
 * A VirtualStoreException subtype that adds no fields or logic; callers can catch it by type, and
 * its constructors forward message and cause unchanged.
 */
package galnofen.android.virtualstore;

public class VirtualStoreIapPackageIdNotAvailableException extends VirtualStoreException {

	public VirtualStoreIapPackageIdNotAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreIapPackageIdNotAvailableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreIapPackageIdNotAvailableException(Throwable throwable) {
		super(throwable);
	}
	
}
