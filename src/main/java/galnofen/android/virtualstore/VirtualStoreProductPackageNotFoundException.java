/*
 * The single-string constructor takes a package id and builds the message, e.g. "pack1" gives
 * "Package pack1 not found"; the other constructors forward unchanged.
 */
package galnofen.android.virtualstore;

public class VirtualStoreProductPackageNotFoundException extends VirtualStoreException {

	public VirtualStoreProductPackageNotFoundException(String packageId) {
		super("Package " + packageId + " not found");
	}

	public VirtualStoreProductPackageNotFoundException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreProductPackageNotFoundException(Throwable throwable) {
		super(throwable);
	}
	
}
