/*
 * Receives the outcomes of four IAP API calls: begin, end, acknowledge and report restore. Each
 * call has one success method and one fail method, and both take the Api and its ApiPayload. The
 * handler named after each call invokes the matching pair.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.GalnofenCallback;

public interface IapApiCallback extends GalnofenCallback {
    public void onIapAckTxSuccess(Api api,ApiPayload apiPayload);
    public void onIapAckTxFail(Api api,ApiPayload apiPayload);

    public void onIapBeginTxSuccess(Api api,ApiPayload apiPayload);
    public void onIapBeginFail(Api api,ApiPayload apiPayload);

    public void onIapReportRestoreSuccess(Api api,ApiPayload apiPayload);
    public void onIapReportRestoreFail(Api api,ApiPayload apiPayload);

    public void onIapEndTxSuccess(Api api,ApiPayload apiPayload);
    public void onIapEndTxFail(Api api,ApiPayload apiPayload);
}
