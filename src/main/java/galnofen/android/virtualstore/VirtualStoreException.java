/*
 * Base error type for the virtual store, passed to store callbacks; every constructor forwards its
 * message and cause unchanged to GalnofenException.
 */
package galnofen.android.virtualstore;

import galnofen.android.GalnofenException;

public class VirtualStoreException extends GalnofenException {

	public VirtualStoreException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreException(Throwable throwable) {
		super(throwable);
	}
	
}
