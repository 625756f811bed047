/*
 * Collects the skus found during a subscription check, each with its appSku, appStoreSku and
 * purchase response JSON. It renders them as a JSONArray of per-sku objects.
 * SubscriptionCallback.onCheckSuccess receives an instance of this type.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;

import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapSubscriptionCheck {
    /**
     * The final list is created once. getSkus hands out this same list, so additions through
     * addSku or through getSkus end up together.
     */
    private final ArrayList<Sku> skus = new ArrayList<Sku>();

    public void addSku(Sku sku) {
        this.getSkus().add(sku);
    }

    /**
     * Builds a new array on every call, in insertion order. An empty check yields an empty array.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jSONArray = new JSONArray();
        for (Sku sku : skus) {
            jSONArray.put(sku.toJson());
        }
        return jSONArray;
    }

    public ArrayList<Sku> getSkus() {
        return this.skus;
    }

    /**
     * One checked item, pairing an appSku and an appStoreSku with the store's purchase response as
     * JSON.
     */
    public static class Sku {

        private String appSku;
        private String appStoreSku;
        private JSONObject purchaseResponse;

        public Sku(String appSku, String appStoreSku, JSONObject purchaseResponse) {
            super();
            this.appSku = appSku;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getAppSku() {
            return this.appSku;
        }

        public String getAppStoreSku() {
            return this.appStoreSku;
        }

        public JSONObject getPurchaseResponse() {
            return this.purchaseResponse;
        }

        public void setAppSku(String appSku) {
            this.appSku = appSku;
        }

        public void setAppStoreSku(String appStoreSku) {
            this.appStoreSku = appStoreSku;
        }

        public void setPurchaseResponse(JSONObject purchaseResponse) {
            this.purchaseResponse = purchaseResponse;
        }

        /**
         * Keys whose value is null are omitted, because org.json's put removes a key for null. Any
         * JSONException is logged, and the partly filled object is returned.
         */
        public JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("purchaseResponse", this.purchaseResponse);
                jSONObject.put("appSku", this.appSku);
                jSONObject.put("appStoreSku", this.appStoreSku);
            } catch (JSONException e) {
                Logger.getLogger(IapRestore.class).d(e);
            }
            return jSONObject;
        }
    }
}
