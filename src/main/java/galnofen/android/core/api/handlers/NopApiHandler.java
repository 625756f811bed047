/*
 * Handler for the "nop" call; request building is the base one, and success and failure each only
 * log a debug line naming the method.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;

import org.json.JSONObject;

public class NopApiHandler extends BaseApiHandler implements ApiHandler {




    @Override
    public ApiRequest createRequest(JSONObject params) {
        return super.createRequest(params);
    }

    @Override
    public String getApiMethod() {
        return "nop";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : fail", getApiMethod());
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : success", getApiMethod());
    }

    /**
     * Any two parameter sets count as the same call, the opposite of the base default of false.
     */
    @Override
    public boolean isSameCall(JSONObject first, JSONObject second ) {
        return true;
    }
}
