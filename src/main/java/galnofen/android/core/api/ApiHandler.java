/*
 * Contract for one API method: building its request from JSON parameters, handling success,
 * failure and retry, and telling whether two parameter sets describe the same call.
 */
package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;

import org.json.JSONObject;

public interface ApiHandler {
    ApiRequest createRequest(JSONObject params) throws ApiException;

    String getApiMethod();

    void handleFailure(Api api, ApiPayload apiPayload);

    void handleResponse(Api api, ApiPayload apiPayload);

    ApiRequest handleRetry(ApiPayload apiPayload);

    boolean isSameCall(JSONObject first, JSONObject second);
}
