package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;

import org.json.JSONObject;

/**
 * A basic api handler where by failure of the call counts as a permanent failure and will be payload not buffered in the persistent api queue.
 */
public abstract class BasicApiHandler extends BaseApiHandler {

    @Override
    public ApiRequest createRequest(JSONObject params) {
        ApiRequest apiRequest = super.createRequest(params);
        // Overrides the three attempts set by the base handler; it must run after
        // super.createRequest.
        apiRequest.getApiPayload().setAttemptsRemaining(1);
        return apiRequest;
    }

    @Override
     public ApiRequest handleRetry(ApiPayload apiPayload){
        return super.handleRetry(apiPayload);
    }
}
