/*
 * Routes the outcome of the "iapReportRestore" API call to the IapApiCallback. A response goes to
 * onIapReportRestoreSuccess and a failure to onIapReportRestoreFail. Each outcome is first logged
 * at debug level through the inherited logger.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

public class IapReportRestoreApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapReportRestoreApiHandler(GalnofenServices dataServices) {
        super(dataServices);
    }

    @Override
    public String getApiMethod() {
        return "iapReportRestore";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.logger.d("api fail");
        this.getIapApiCallback().onIapReportRestoreFail(api, apiPayload);
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        this.logger.d("api success");
        this.getIapApiCallback().onIapReportRestoreSuccess(api, apiPayload);
    }

}
