package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Callback for receiving {@link ProductMessage} instances, the generic name for
 * Wallet credits and IN-APP Purchase Content messages.
 *
 */

public interface ProductMessageCallback extends GalnofenCallback {
	
	/**
	 * This callback will be invoked when a ProductMessage is received.
	 * 
	 * @param messageWithProduct ProductMessage instance.
	 */
	public void onProductMessageReceive(ProductMessage messageWithProduct);
	
}
