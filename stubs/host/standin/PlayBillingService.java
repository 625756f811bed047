// Stand-in for the device's Google Play billing service (in-app billing version 3), the service the
// app's IabHelper binds to (action com.android.vending.billing.InAppBillingService.BIND, package
// com.android.vending). install() makes a new one the bound service for the test's application
// (Robolectric's ShadowApplication hands it to bindService); without it, binding gives no service
// and billing is unavailable.
//
// Plain, and unpaid: it bills in-app items and subscriptions, knows the SKUs whose details a test
// gives it (addSkuDetails; getSkuDetails answers with them), and the account owns nothing. Its
// purchase screen ends as cancelled by the user, unless the test's own call payNextPurchase()
// makes the next purchase screen pay: the item is then owned (getPurchases lists it, its purchase
// data signed with this stand-in's key, publicKey()) until it is consumed, and can't be bought
// again while owned.
//
// The purchase screen is the BUY_INTENT PendingIntent, a broadcast: when the app's activity starts
// it for a result, Robolectric sends it, and the screen answers that activity's onActivityResult,
// as Android does for a non-negative request code only.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class PlayBillingService extends IInAppBillingService.Stub {
    private static final String SCREEN = "standin.PlayBillingService.PURCHASE_SCREEN";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final KeyPair keys = keys();
    private static volatile PlayBillingService service;

    /** SKU details by SKU, each with its item type; owned items by SKU; purchase screens by id. */
    private final Map<String, JSONObject> skuDetails = new HashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> screens = new HashMap<>();
    private final Map<Integer, PendingIntent> buyIntents = new HashMap<>();
    private int lastScreen;
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private boolean payNext;

    private PlayBillingService() {
    }

    /** Makes a new service, owning nothing, the one bindService gives the test's application. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService installed = new PlayBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), installed);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { installed.activities.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { installed.activities.remove(activity); }
        });
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installed.showScreen(intent.getIntExtra("screen", -1));
            }
        }, new IntentFilter(SCREEN));
        service = installed;
    }

    /** The store's details of a SKU of this type ("inapp" or "subs"): its localized price and title. */
    public static void addSkuDetails(String type, String sku, String price, String title) throws Exception {
        synchronized (service) {
            service.skuDetails.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("title", title).put("description", title));
        }
    }

    /** The next purchase screen pays (once). */
    public static void payNextPurchase() {
        synchronized (service) {
            service.payNext = true;
        }
    }

    /** The key that checks the signature of the purchase data. */
    public static PublicKey publicKey() {
        return keys.getPublic();
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject known = skuDetails.get(sku);
            if (known != null && type.equals(known.optString("type"))) {
                details.add(known.toString());
            }
        }
        Bundle reply = response(isBillingSupported(apiVersion, packageName, type));
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        JSONObject known = skuDetails.get(sku);
        if (isBillingSupported(apiVersion, packageName, type) != OK) {
            return response(BILLING_UNAVAILABLE);
        } else if (known == null || !type.equals(known.optString("type"))) {
            return response(ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        int id = ++lastScreen;
        try {
            screens.put(id, new JSONObject().put("packageName", packageName).put("productId", sku).put("type", type)
                    .put("developerPayload", payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        buyIntents.put(id, PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), id,
                new Intent(SCREEN).putExtra("screen", id), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        Bundle reply = response(OK);
        reply.putParcelable("BUY_INTENT", buyIntents.get(id));
        return reply;
    }

    /**
     * continuationToken is ignored here and no INAPP_CONTINUATION_TOKEN is ever put in the reply,
     * so every owned item of the type comes back at once, where the Play service can split a long
     * list into pages linked by that token.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject item : owned.values()) {
            if (type.equals(item.optString("type"))) {
                skus.add(item.optString("productId"));
                data.add(item.optString("data"));
                signatures.add(item.optString("signature"));
            }
        }
        Bundle reply = response(isBillingSupported(apiVersion, packageName, type));
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject item : owned.values()) {
            if ("inapp".equals(item.optString("type")) && item.optString("token").equals(purchaseToken)) {
                owned.remove(item.optString("productId"));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** The purchase screen answers the activity that started it for a result. */
    private void showScreen(int id) {
        JSONObject screen;
        PendingIntent buyIntent;
        synchronized (this) {
            screen = screens.remove(id);
            buyIntent = buyIntents.remove(id);
        }
        for (Activity activity : activities) {
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (screen != null && request != null && request.requestCode >= 0
                    && request.intentSender.equals(buyIntent.getIntentSender())) {
                Intent result = answer(screen);
                shadowOf(activity).callOnActivityResult(request.requestCode, result.getIntExtra("RESPONSE_CODE", -1) == OK
                        ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            }
        }
    }

    /** A paid purchase's data, owned from now on, or the user's cancel. */
    private synchronized Intent answer(JSONObject screen) {
        Intent result = new Intent();
        if (!payNext) {
            return result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        payNext = false;
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "GPA.standin-" + token)
                    .put("packageName", screen.getString("packageName")).put("productId", screen.getString("productId"))
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", screen.optString("developerPayload")).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            owned.put(screen.getString("productId"), new JSONObject().put("productId", screen.getString("productId"))
                    .put("type", screen.getString("type")).put("data", data).put("signature", signature).put("token", token));
            return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
