/*
 * Routes the outcome of the "iapEndTx" API call to the IapApiCallback. A response goes to
 * onIapEndTxSuccess and a failure to onIapEndTxFail, each with the same api and payload.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

public class IapEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapEndTxApiHandler(GalnofenServices dataServices) {
        super(dataServices);
    }

    @Override
    public String getApiMethod() {
        return "iapEndTx";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapEndTxFail(api, apiPayload);
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapEndTxSuccess(api, apiPayload);
    }

}
