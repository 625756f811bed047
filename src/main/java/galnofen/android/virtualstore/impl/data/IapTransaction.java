/*
 * Represents one in-app purchase transaction: ids and skus, the store name, the raw purchase
 * response string, a lifecycle state, an SDK error code and a list of notification ids. toJson and
 * getFromJson use the same keys. Enums are written by name, and the notification ids are written
 * as a JSON array string, so toJson output with its required fields set can be read back by
 * getFromJson. The constructor replaces a null notificationIds with an empty array, and no setter
 * touches the field afterwards.
 */
package galnofen.android.virtualstore.impl.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapTransaction {

    private String transactionId;
    private String appSku;
    private String appStoreSku;
    private TransactionState transactionState;
    private String appStore;
    /**
     * Kept as a raw string. IapApiHelper parses it into a JSON object when it builds API params.
     */
    private String purchaseResponse;
    private SDK_ERROR sdkError;
    private JSONArray notificationIds;

    /**
     * Lifecycle states. IapApiHelper maps the pending, verified, failed and canceled states to API
     * statuses, and gives Init, Checkout and Complete no status.
     */
    public enum TransactionState {
        Init,

        Checkout,

        PendingVerify,

        Verified,

        PendingSuccessCallback,

        PendingFail,

        Failed, PendingCancel, Canceled, Complete

    }

    /**
     * NO_ERROR marks a transaction without an error. IapApiHelper sends sdkError only for the
     * other values.
     */
    public static enum SDK_ERROR {
        UNDEFINED, OFFLINE, MISSING_PLUGIN, MISSING_SKU, MISSING_APPSTORE, IAP_NOT_AVAILABLE, NO_ERROR
    }

    /**
     * Returns null when appStore, transactionState, appSku, purchaseResponse or sdkError is
     * missing. transactionId and appStoreSku may be absent and then stay null.
     */
    public static IapTransaction getFromJson(JSONObject jSONObject) {
        String transactionId = jSONObject.optString("transactionId", null);
        String appStore = jSONObject.optString("appStore", null);
        String transactionState = jSONObject.optString("transactionState", null);
        String appSku = jSONObject.optString("appSku", null);
        String appStoreSku = jSONObject.optString("appStoreSku", null);
        String purchaseResponse = jSONObject.optString("purchaseResponse", null);
        String error = jSONObject.optString("sdkError", null);
        String notificationIds = jSONObject.optString("notificationIds", null);

        // A missing or unparsable notificationIds string leaves an empty array instead of failing
        // the whole read.
        JSONArray jSONArray = new JSONArray();
        try {
            if (notificationIds != null) {
                jSONArray = new JSONArray(notificationIds);
            }
        } catch (JSONException ex) {
            // ignore, invalid array
        }

        if (appStore == null || transactionState == null || appSku == null || appStore == null
                || purchaseResponse == null || error == null) {
            return null;
        } else {
            // valueOf throws IllegalArgumentException for a state or error name that matches no
            // constant, and the exception is not caught here.
            return new IapTransaction(transactionId, appSku, appStoreSku, TransactionState.valueOf(transactionState),
                    appStore, purchaseResponse, SDK_ERROR.valueOf(error), jSONArray);
        }
    }

    public IapTransaction(String transactionId, String appSku, String appStoreSku, TransactionState transactionState,
            String appStore, String purchaseResponse, SDK_ERROR sdkError, JSONArray notificationIds) {
        super();
        this.transactionId = transactionId;
        this.appSku = appSku;
        this.appStoreSku = appStoreSku;
        this.transactionState = transactionState;
        this.appStore = appStore;
        this.purchaseResponse = purchaseResponse;
        this.sdkError = sdkError;
        this.notificationIds = notificationIds;
        // Keeps notificationIds non-null, because toJson and toString call toString on it.
        if (this.notificationIds == null) {
            this.notificationIds = new JSONArray();
        }
    }

    public String getAppSku() {
        return this.appSku;
    }

    public String getAppStore() {
        return this.appStore;
    }

    public String getAppStoreSku() {
        return this.appStoreSku;
    }

    public JSONArray getNotificationIds() {
        return this.notificationIds;
    }

    public String getPurchaseResponse() {
        return this.purchaseResponse;
    }

    public SDK_ERROR getSdkError() {
        return this.sdkError;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public TransactionState getTransactionState() {
        return this.transactionState;
    }

    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    public void setAppStoreSku(String appStoreSku) {
        this.appStoreSku = appStoreSku;
    }

    public void setPurchaseResponse(String purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public void setSdkError(SDK_ERROR sdkError) {
        this.sdkError = sdkError;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    /**
     * Returns null if a put throws JSONException. transactionState and sdkError must be non-null,
     * since toString is called on them. Null string fields drop their keys, because org.json's put
     * removes a key for null.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject();
            jSONObject.put("transactionId", this.transactionId);
            jSONObject.put("appSku", this.appSku);
            jSONObject.put("appStoreSku", this.appStoreSku);
            jSONObject.put("transactionState", this.transactionState.toString());
            jSONObject.put("appStore", this.appStore);
            jSONObject.put("purchaseResponse", this.purchaseResponse);
            jSONObject.put("sdkError", this.sdkError.toString());
            // Stored as a string rather than a nested array; for example, ids [1,2] become
            // "[1,2]". getFromJson reads the string back and parses it.
            jSONObject.put("notificationIds", this.notificationIds.toString());
        } catch (JSONException e) {
            jSONObject = null;
        }
        return jSONObject;
    }

    /**
     * Calls name() on transactionState, so that field must be set. Other unset fields print as
     * null.
     */
    public String toString() {
        return "   TransactionId: " + getTransactionId() + "   AppSku: " + getAppSku() + "   AppStoreSku: "
                + getAppStoreSku() + "   TransactionState: " + getTransactionState().name() + "   SdkError: "
                + getSdkError() + "   PurchaseResponse: " + getPurchaseResponse() + "   NotificationIds: "
                + notificationIds.toString();
    }

}
