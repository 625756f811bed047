/*
 * Maps message type strings to handlers. A lookup for an unregistered type throws MessageException
 * instead of returning null.
 */
package galnofen.android.core.messages;

import java.util.HashMap;

import galnofen.android.core.messages.exception.MessageException;

public class MessageHandlerRegistry {
    HashMap<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();

    public MessageHandler getMessageHandler(String type) throws MessageException {
        MessageHandler res = handlers.get(type);
        if (res == null) {
            throw new MessageException("Theres an error getting message handler: " + type);
        }
        return res;
    }

    public void register(MessageHandler handler) {
        if (handler != null && handler instanceof MessageHandler) {
            // Null types are skipped, and a handler already stored under any type is not added
            // again. A different handler with a taken type replaces the old one.
            if (handler.getMessageType() != null && !handlers.containsValue(handler)) {
                handlers.put(handler.getMessageType(), handler);
            }
        }
    }
}
