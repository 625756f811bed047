// Stand-in for the API server's in-app purchase methods, registered by ApiServer.start. What the
// server knows of the app's store setup is the app's configuration, the envars its host bundles
// (HostConfiguration.envars): the googleiap SKU mappings and the virtualstore products and packages.
//   iapBeginTx {"appSku","iapPurchaseId"}: issues a new txId and answers {"iapPurchaseId","appSku",
//     "txId","appStore":"google","appStoreSku"}, the store SKU being what the SKU mappings give the
//     app SKU (left out when they give none).
//   iapEndTx {"txId","appStore","appStoreSku","appSku","purchaseResponse","purchaseStatus",
//     "sdkError"?}: echoes the txId. For a COMPLETED purchase it checks the receipt first (the
//     purchase data signed with the Play billing stand-in's key, else the error BAD_RECEIPT) and,
//     the first time for a txId, credits the package: one product message a consumable ("c") or
//     non-consumable ("nc") product of the package, {"ty","body":{"productId","qty","cargo":
//     {"packageId"}},"src":txId}, in "messages".
//   iapAckEndTx: echoes the txId. iapReportRestore: echoes restoreResponses and restoreStatus.
//   checkSubscriptions: echoes checkResponses.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IapMethods {
    private static final Set<String> credited = ConcurrentHashMap.newKeySet();

    private IapMethods() {
    }

    static void register() {
        ApiServer.handle("iapBeginTx", request -> {
            JSONObject params = request.getJSONObject("params");
            JSONObject googleiap = app().optJSONObject("googleiap");
            JSONObject sku = googleiap == null ? null : googleiap.optJSONObject("sku");
            JSONObject mappings = sku == null ? null : sku.optJSONObject("mappings");
            String appSku = params.getString("appSku");
            return new JSONObject().put("iapPurchaseId", params.getString("iapPurchaseId")).put("appSku", appSku)
                    .put("txId", UUID.randomUUID().toString()).put("appStore", "google")
                    .putOpt("appStoreSku", mappings == null ? null : mappings.optString(appSku, mappings.optString("_", null)));
        });
        ApiServer.handle("iapEndTx", request -> {
            JSONObject params = request.getJSONObject("params");
            String txId = params.getString("txId");
            JSONObject reply = new JSONObject().put("txId", txId);
            if ("COMPLETED".equals(params.optString("purchaseStatus"))) {
                JSONObject receipt = params.optJSONObject("purchaseResponse");
                if (receipt == null || !signedByStore(receipt.optString("signedData"), receipt.optString("signature"))) {
                    throw new ApiServer.Failure("IAP_ERROR", "BAD_RECEIPT", false).with(reply);
                }
                if (credited.add(txId)) {
                    reply.put("messages", credit(params.getString("appSku"), txId));
                }
            }
            return reply;
        });
        ApiServer.handle("iapAckEndTx", request -> new JSONObject().put("txId", request.getJSONObject("params").getString("txId")));
        ApiServer.handle("iapReportRestore", request -> new JSONObject()
                .put("restoreResponses", request.getJSONObject("params").getJSONArray("restoreResponses"))
                .put("restoreStatus", request.getJSONObject("params").optString("restoreStatus")));
        ApiServer.handle("checkSubscriptions", request -> new JSONObject()
                .put("checkResponses", request.getJSONObject("params").getJSONArray("checkResponses")));
    }

    /** Forgets what was credited. */
    static void reset() {
        credited.clear();
    }

    private static JSONObject app() throws Exception {
        return new JSONObject(HostConfiguration.envars);
    }

    private static boolean signedByStore(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(PlayBillingService.publicKey());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** The product messages for the consumable and non-consumable products of this package. */
    private static JSONArray credit(String packageId, String txId) throws Exception {
        JSONObject store = app().optJSONObject("virtualstore");
        JSONObject products = store == null ? null : store.optJSONObject("products");
        JSONObject pkg = store == null || store.optJSONObject("packages") == null ? null
                : store.getJSONObject("packages").optJSONObject(packageId);
        JSONArray messages = new JSONArray();
        if (products == null || pkg == null) {
            return messages;
        }
        JSONObject bundle = pkg.optJSONObject("bundle");
        if (bundle == null) {
            bundle = new JSONObject().put(pkg.optString("productId"), new JSONObject().put("qty", pkg.optInt("qty")));
        }
        for (Iterator<String> ids = bundle.keys(); ids.hasNext(); ) {
            String productId = ids.next();
            String type = products.optJSONObject(productId) == null ? "" : products.getJSONObject(productId).optString("ty");
            if (type.equals("c") || type.equals("nc")) {
                messages.put(new JSONObject().put("ty", type).put("src", txId).put("body", new JSONObject()
                        .put("productId", productId).put("qty", bundle.getJSONObject(productId).optInt("qty"))
                        .put("cargo", new JSONObject().put("packageId", packageId))));
            }
        }
        return messages;
    }
}
