/*
 * Collects the result of a restore: the listener and module it belongs to, the skus added through
 * addSku, a status and an optional exception. getParams turns these into a parameter map whose
 * extra key depends on the status. A COMPLETED restore adds the purchase responses, and a FAILED
 * restore adds the exception text. getSkuJSONArray gives the fuller per-sku form. setRestoreStatus
 * has to be called before getParams.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapRestoreListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapRestore {
    private final IapRestoreListener iapRestoreListener;
    private final VirtualStoreModule manager;
    /**
     * May be null. Set through the constructor or setGalnofenException, and getParams reads it
     * only for FAILED.
     */
    private GalnofenException galnofenException;
    /**
     * Starts empty. getSkus returns this same list, so changes made through it and through addSku
     * land in one place.
     */
    private List<Sku> skus = new ArrayList<Sku>();
    /**
     * Starts null until setRestoreStatus is called.
     */
    private RestoreStatus restoreStatus;

    public IapRestore(IapRestoreListener iapRestoreListener, VirtualStoreModule manager,
            GalnofenException galnofenException) {
        this.iapRestoreListener = iapRestoreListener;
        this.manager = manager;
        this.galnofenException = galnofenException;
    }

    public void addSku(Sku sku) {
        this.skus.add(sku);
    }

    public IapRestoreListener getIapRestoreListener() {
        return this.iapRestoreListener;
    }

    public VirtualStoreModule getManager() {
        return this.manager;
    }

    public GalnofenException getGalnofenException() {
        return this.galnofenException;
    }

    /**
     * Always sets "restoreStatus" to the enum name. With no status set, calling name() on null
     * throws NullPointerException.
     */
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("restoreStatus", getRestoreStatus().name());
        if (getRestoreStatus() == RestoreStatus.COMPLETED) {
            JSONArray jSONArray = new JSONArray();
            for (Sku sku : getSkus()) {
                // Only each sku's raw purchase response goes into "restoreResponses", without
                // appSku or appStoreSku. A COMPLETED restore with no skus sends an empty array.
                jSONArray.put(sku.getPurchaseResponse());
            }
            params.put("restoreResponses", jSONArray);
        } else if (getRestoreStatus() == RestoreStatus.FAILED) {
            // A FAILED status needs a non-null exception, because toString is called on it.
            params.put("error", galnofenException.toString());
        }
        return params;
    }

    public RestoreStatus getRestoreStatus() {
        return this.restoreStatus;
    }

    /**
     * Builds a new array from the current skus on each call, so it reflects later addSku calls. No
     * skus gives an empty array.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jSONArray = new JSONArray();
        for (Sku sku : skus) {
            jSONArray.put(sku.toJson());
        }
        return jSONArray;
    }

    public List<Sku> getSkus() {
        return this.skus;
    }

    public void setGalnofenException(GalnofenException galnofenException) {
        this.galnofenException = galnofenException;
    }

    public void setRestoreStatus(RestoreStatus restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    /**
     * One restored item, pairing an appSku and an appStoreSku with the store's purchase response
     * as JSON.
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
         * org.json's put removes the key when the value is null, so null fields are simply left
         * out. Any JSONException is logged, and the partly filled object is returned.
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

    /**
     * Selects the extra key getParams adds: "restoreResponses" for COMPLETED and "error" for
     * FAILED.
     */
    public static enum RestoreStatus {
        COMPLETED, FAILED
    }
}
