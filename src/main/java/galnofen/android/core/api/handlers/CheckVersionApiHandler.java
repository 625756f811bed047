/*
 * Handler for the "checkAppVersion" call; it keeps the base request building and retry, and both
 * success and failure only log a debug line naming the method.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

public class CheckVersionApiHandler extends BaseApiHandler implements ApiHandler {


    @Override
    public String getApiMethod() {
        return "checkAppVersion";
    }


    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : fail", getApiMethod());
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : success", getApiMethod());
    }
}
