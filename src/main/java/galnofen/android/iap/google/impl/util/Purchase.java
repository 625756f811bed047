/*
 * Parses one purchase's JSON once, when the object is built. It keeps the raw JSON and the
 * signature alongside the SKU and token taken from it, so the raw text can be passed on unchanged.
 */
package galnofen.android.iap.google.impl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reports it: the signed purchase data (JSON) and its
 * signature, of an item type "inapp" or "subs".
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        // Parsing runs before any field is set, so malformed JSON throws JSONException and no
        // Purchase is made.
        JSONObject data = new JSONObject(originalJson);
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        // "productId" is required: getString throws JSONException when it is missing.
        this.sku = data.getString("productId");
        // The token is optional, and null is the fallback when the key is absent.
        this.token = data.optString("purchaseToken", null);
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** The token the service consumes the item by. */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
