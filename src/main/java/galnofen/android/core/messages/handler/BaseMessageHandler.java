/*
 * Shared base for message handlers that holds the services reference subclasses read. It also
 * keeps a Logger built per instance from the runtime subclass in an initializer, which runs before
 * the constructor body.
 */
package galnofen.android.core.messages.handler;

import galnofen.android.core.GalnofenServices;
import galnofen.android.util.Logger;

public class BaseMessageHandler {
	protected GalnofenServices galnofenServices;
	protected Logger logger;
	{
		logger = new Logger(this.getClass());
	}
	/**
	 * The services reference can be replaced later through setGalnofenServices.
	 */
	public BaseMessageHandler(GalnofenServices galnofenServices) {
		this.galnofenServices = galnofenServices;
	}
	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}
	public void setGalnofenServices(GalnofenServices galnofenServices) {
		this.galnofenServices = galnofenServices;
	}
}
