/*
 * Base class for the IAP API handlers. It keeps the GalnofenServices passed in by a subclass and
 * looks up the IapApiCallback through that service's callback center, so each subclass only has to
 * forward its response or failure to one callback method.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;

public abstract class BaseIapApiHandler extends BaseApiHandler implements ApiHandler {
    protected GalnofenServices galnofenServices;

    protected BaseIapApiHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    /**
     * Looked up on every call rather than cached. The channel manager's system channel and default
     * channel are both passed along with the callback type.
     */
    protected IapApiCallback getIapApiCallback() {
        return (IapApiCallback) this.galnofenServices.getCallbackCenter().getCallback(IapApiCallback.class,
                this.galnofenServices.getCallbackCenter().getChannelManager().getSystemChannel(),
                this.galnofenServices.getCallbackCenter().getChannelManager().getDefaultChannel());
    }

}
