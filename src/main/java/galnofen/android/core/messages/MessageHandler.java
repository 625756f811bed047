/*
 * Handles JSON messages of one type, named by getMessageType.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

public interface MessageHandler {

    public String getMessageType();

    public void handleMessage(JSONObject obj);
}
