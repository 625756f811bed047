/*
 * Handles the response of the "readMessages" API call by taking the "messages" array from the
 * payload parameters and passing each element to MessageRouter with the registry given at
 * construction. A failed call is ignored. An element that fails is logged and skipped, so the rest
 * are still routed.
 */
package galnofen.android.core.messages.api;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.MessageRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadMessagesApiHandler extends BaseApiHandler implements ApiHandler {
    private static final String KEY_GALNOFEN_READ_MESSAGES_API_HANDLER_MESSAGES = "messages";
    private MessageHandlerRegistry messageHandlerRegistry;

    public ReadMessagesApiHandler(MessageHandlerRegistry messageHandlerRegistry) {
        this.messageHandlerRegistry = messageHandlerRegistry;
    }

    @Override
    public String getApiMethod() {
        return "readMessages";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        JSONArray jsonArray = apiPayload.getApiParams().getParamTraverse(KEY_GALNOFEN_READ_MESSAGES_API_HANDLER_MESSAGES).asJSONArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // The cast throws if an element is not a JSONObject, and the catch keeps the
                    // loop going. With three elements where the second fails, the first and third
                    // are still routed.
                    MessageRouter.routeMessage((JSONObject) jsonArray.get(i), messageHandlerRegistry);
                    logger.d("message routed: %s", jsonArray.get(i));
                } catch (Exception e) {
                    logger.d("failed to route one message from %s:", jsonArray);
                }
            }
        } else {
            // Reached when asJSONArray yields null for the "messages" parameter; nothing is routed
            // and only a debug line is logged.
            logger.d("null messages");
        }
    }
}
