/*
 * Parses one SKU's JSON details when the object is built and keeps its id, price and title.
 */
package galnofen.android.iap.google.impl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, as the billing service gives them in JSON: its id, localized
 * price (e.g. "$0.99") and title.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        // The id is required, and a missing "productId" throws. A missing price or title is stored
        // as null instead.
        sku = details.getString("productId");
        price = details.optString("price", null);
        title = details.optString("title", null);
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
