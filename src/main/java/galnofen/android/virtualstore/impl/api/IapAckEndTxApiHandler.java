/*
 * Routes the outcome of the "iapAckEndTx" API call to the IapApiCallback. A response goes to
 * onIapAckTxSuccess and a failure to onIapAckTxFail, each with the same api and payload.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

public class IapAckEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapAckEndTxApiHandler(GalnofenServices dataServices) {
        super(dataServices);
    }

    @Override
    public String getApiMethod() {
        return "iapAckEndTx";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapAckTxFail(api, apiPayload);
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapAckTxSuccess(api, apiPayload);
    }

}
