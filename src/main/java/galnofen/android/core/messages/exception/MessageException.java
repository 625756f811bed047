/*
 * Adds only a message constructor to GalnofenException, so the failing type is known only from the
 * message text.
 */
package galnofen.android.core.messages.exception;

import galnofen.android.GalnofenException;

/**
 * A message that cannot be routed: no type, or no handler for its type.
 */
public class MessageException extends GalnofenException {

    public MessageException(String message) {
        super(message);
    }
}
