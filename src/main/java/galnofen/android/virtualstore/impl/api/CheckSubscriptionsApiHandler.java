/*
 * Handles the "checkSubscriptions" API call. On a response it reads the "checkResponses" array
 * from the payload params and resolves each entry's appSku to a package for the current app store.
 * It keeps only the packages whose first bundle holds a subscription product. The kept packages,
 * or a VirtualStoreException on failure, go to the SubscriptionStatusCallback, which is fetched
 * from the callback center at each call.
 */
package galnofen.android.virtualstore.impl.api;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductType;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.VirtualStoreException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckSubscriptionsApiHandler extends BasicApiHandler implements ApiHandler {
    private static final Logger log = new Logger(CheckSubscriptionsApiHandler.class);
    private VirtualStoreModule module;
    private CallbackCenter callbackCenter;

    public CheckSubscriptionsApiHandler(VirtualStoreModule module, CallbackCenter callbackCenter) {
        this.module = module;
        this.callbackCenter = callbackCenter;
    }

    /**
     * Fetched fresh for each outcome, so whichever callback is registered at that moment receives
     * the result.
     */
    private SubscriptionStatusCallback getCallback() {
        return (SubscriptionStatusCallback) this.callbackCenter.getCallback(SubscriptionStatusCallback.class);
    }

    @Override
    public String getApiMethod() {
        return "checkSubscriptions";
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.getCallback().onSubscriptionCheckFail(new VirtualStoreException("Subscription check api fail"));
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {

        ArrayList<ProductPackage> ppbs = new ArrayList<ProductPackage>();

        // Resolved once per response and used for every entry's package lookup.
        String appStoreName = this.module.getAppStoreNameFromEnvarsAndHeader();

        // An empty JSONArray is passed as the default, so a payload without "checkResponses"
        // reports an empty list instead of failing.
        JSONArray jSONArray = JsonHelper.traverse(apiPayload.getApiParams().getParams(), "checkResponses").asJSONArray(
                new JSONArray());
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject checkResponse = jSONArray.optJSONObject(i);
            // optJSONObject gives null for entries that are not JSON objects, and those entries
            // are skipped.
            if (checkResponse != null) {
                String appSku = checkResponse.optString("appSku");
                try {
                    ProductPackage pkg = this.module.getPackage(appStoreName, appSku);

                    // Drops null packages and packages whose bundle list is null or empty. Only
                    // the first bundle decides, so a package counts as a subscription when that
                    // bundle's product type is Subscription.
                    if (pkg != null && pkg.getProductPackageBundles() != null
                            && pkg.getProductPackageBundles().size() > 0) {
                        ProductPackageBundle ppb = pkg.getProductPackageBundles().get(0);
                        if (ppb.getProduct().getType().equals(ProductType.Subscription)) {
                            ppbs.add(pkg);
                        }
                    }
                } catch (GalnofenException e) {
                    log.d(e);
                }
            }
        }
        // Runs once per response, even when nothing matched, and then passes an empty list.
        this.getCallback().onSubscriptionCheckComplete(ppbs);
    }
}
