/*
 * Base for API handlers: a new request's payload gets a fresh secure UUID as its id, the
 * subclass's method name and the wrapped JSON params; a retry reuses the given payload unchanged
 * inside a new request.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiParams;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

public abstract class BaseApiHandler implements ApiHandler {

    protected Logger logger = new Logger(this.getClass());



    @Override
    public ApiRequest createRequest(JSONObject params) {
        ApiRequest apiRequest = new ApiRequest();
        ApiPayload apiPayload = apiRequest.getApiPayload();
        apiPayload.setApiId(UUIDGenerator.generateSecureUUID());
        apiPayload.setApiMethod(this.getApiMethod());
        apiPayload.setApiParams(new ApiParams(params));
        // Starts with three attempts and a next-attempt value of 3; the basic handler lowers the
        // attempt count to one after calling this.
        apiPayload.setAttemptsRemaining(3);
        apiPayload.setNextAttempt(3L);

        return apiRequest;
    }

    @Override
    public ApiRequest handleRetry(ApiPayload apiPayload) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setApiPayload(apiPayload);
        return apiRequest;
    }

    @Override
    public boolean isSameCall(JSONObject first, JSONObject second){
        // By default no two calls count as the same; subclasses override to merge calls.
        return false;
    }
}
