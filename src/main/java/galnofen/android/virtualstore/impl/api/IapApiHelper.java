/*
 * Converts an IapTransaction into the JSON params for the IAP APIs. It maps the transaction's
 * local state onto one of three API purchase statuses. toApiParams calls getApiPurchaseStatus to
 * decide whether a purchaseStatus field is sent at all.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.virtualstore.impl.data.IapTransaction;

import org.json.JSONException;
import org.json.JSONObject;

public class IapApiHelper {
    public static enum API_PURCHASE_STATUS {
        COMPLETED, FAILED, CANCELED
    }

    /**
     * Returns null for states that have no API status. Init and Checkout are listed, and Complete
     * also reaches the default branch, so callers must check for null before using the result.
     */
    public static String getApiPurchaseStatus(IapTransaction.TransactionState transactionState) {
        String purchaseState = null;
        switch (transactionState) {
        case PendingVerify:
        case Verified:
        case PendingSuccessCallback:
            purchaseState = API_PURCHASE_STATUS.COMPLETED.name();
            break;
        case PendingFail:
        case Failed:
            purchaseState = API_PURCHASE_STATUS.FAILED.name();
            break;
        case PendingCancel:
        case Canceled:
            purchaseState = API_PURCHASE_STATUS.CANCELED.name();
            break;
        case Init:
        case Checkout:
        default:
            break;
        }
        return purchaseState;
    }

    /**
     * Returns null if any put throws JSONException. appStore and appStoreSku are added only when
     * they are non-null.
     */
    public static JSONObject toApiParams(IapTransaction iapTransaction) {
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject();
            jSONObject.put("txId", iapTransaction.getTransactionId());
            if (iapTransaction.getAppStore() != null) {
                jSONObject.put("appStore", iapTransaction.getAppStore());
            }
            if (iapTransaction.getAppStoreSku() != null) {
                jSONObject.put("appStoreSku", iapTransaction.getAppStoreSku());
            }
            jSONObject.put("appSku", iapTransaction.getAppSku());
            try {
                // If the stored purchase response does not parse as a JSON object, an empty object
                // is sent instead, and the rest of the params are still built.
                jSONObject.put("purchaseResponse", new JSONObject(iapTransaction.getPurchaseResponse()));
            } catch (JSONException e) {
                jSONObject.put("purchaseResponse", new JSONObject());
            }

            // Leaves out purchaseStatus for states without a mapping, such as Init or Checkout.
            if (getApiPurchaseStatus(iapTransaction.getTransactionState()) != null) {
                jSONObject.put("purchaseStatus", getApiPurchaseStatus(iapTransaction.getTransactionState()));
            }
            // Sends sdkError by enum name for any value other than NO_ERROR; for example, OFFLINE
            // is sent as "OFFLINE".
            if (iapTransaction.getSdkError() != IapTransaction.SDK_ERROR.NO_ERROR) {
                jSONObject.put("sdkError", iapTransaction.getSdkError().name());
            }

        } catch (JSONException e) {
            jSONObject = null;
        }
        return jSONObject;
    }
}
