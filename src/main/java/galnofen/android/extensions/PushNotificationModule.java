/*
 * At boot, stores the Galnofen instance and creates a single PushMessageHandler. That handler is
 * registered both as a message handler and as a callback, so one object receives incoming messages
 * and callback events. getRegistrationId relies on boot having stored the instance.
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.module.Module;
import galnofen.android.plugins.GooglepushPlugin;
import galnofen.android.pushnotification.impl.handler.PushMessageHandler;
import galnofen.android.util.Logger;

public class PushNotificationModule implements Module {

    private static final Logger log = new Logger(PushNotificationModule.class);

    private Galnofen galnofen;

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        PushMessageHandler handler = new PushMessageHandler(this.galnofen.getGalnofenServices());
        this.galnofen.getGalnofenServices().getMessageHandlerRegistry().register(handler);
        this.galnofen.getGalnofenServices().getCallbackCenter().addCallback(handler);
    }

    /**
     * return the registration Id from the googlepush plugin
     *
     * @return the registration Id
     * @throws GalnofenException if the googlepush plugin cannot be obtained
     */
    public String getRegistrationId() throws GalnofenException {
        // A plugin under "googlepush" that is not a GooglepushPlugin throws ClassCastException,
        // which is not wrapped.
        GooglepushPlugin push = (GooglepushPlugin) galnofen.getPluginManager().getPlugin(
                "googlepush");
        return push.getRegistrationId();
    }

}
