/*
 * The single-string constructor takes a product id and builds the message, e.g. id "gem10" gives
 * "Product gem10 not found"; the others forward unchanged.
 */
package galnofen.android.virtualstore;

public class VirtualStoreProductNotFoundException extends VirtualStoreException {

	public VirtualStoreProductNotFoundException(String productId) {
		super("Product " + productId + " not found");
	}

	public VirtualStoreProductNotFoundException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreProductNotFoundException(Throwable throwable) {
		super(throwable);
	}
	
}
