/*
 * Routes the outcome of the "iapBeginTx" API call to the IapApiCallback. A response goes to
 * onIapBeginTxSuccess and a failure to onIapBeginFail, each with the same api and payload.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

public class IapBeginTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapBeginTxApiHandler(GalnofenServices dataServices) {
        super(dataServices);
    }

    @Override
    public String getApiMethod() {
        return "iapBeginTx";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapBeginFail(api, apiPayload);
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapBeginTxSuccess(api, apiPayload);
    }

}
