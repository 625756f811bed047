/*
 * Handles product messages whose type is "nc". Product lookup, dispatch and buffering all come
 * from the parent handler; only the reported message type differs.
 */
package galnofen.android.virtualstore.impl.handler;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;

public class NonconsumableProductMessageHandler extends ProductMessageHandler implements CallbackChangeCallback {

	public NonconsumableProductMessageHandler(GalnofenServices galnofenServices, VirtualStoreModule module) {
		super(galnofenServices, module);
	}
	
	@Override
	public String getMessageType() {
		return "nc";
	}

}
