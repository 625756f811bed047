/*
 * Dispatches a JSON message to the registry handler that matches its "ty" field. A missing type or
 * an unregistered handler is logged, and the message is dropped.
 */
package galnofen.android.core.messages;

import galnofen.android.core.messages.exception.MessageException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class MessageRouter {
    static Logger logger = new Logger(MessageRouter.class);

    public static void routeMessage(JSONObject message, MessageHandlerRegistry registry) {
        try {
            // A missing "ty" key yields the null fallback, which the check below catches.
            String type = message.optString("ty", null);
            if (type == null) {
                throw new MessageException("can not find type of message: " + message);
            }
            MessageHandler handler = registry.getMessageHandler(type);
            handler.handleMessage(message);
        } catch (MessageException e) {

            logger.e(e);
        }
    }
}
