/*
 * One helper instance holds the bound service and the single pending purchase flow. startSetup
 * must succeed first: the service field is set only when the service supports in-app billing, and
 * each call reads it once into a local, answering "Billing not set up." when it is null. Purchases
 * go out through launchPurchaseFlow and return through handleActivityResult, matched by the stored
 * request code. Consuming and inventory queries each run on a new thread that blocks on the
 * service and posts the outcome to the main looper.
 */
package galnofen.android.iap.google.impl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galnofen.android.util.Logger;

import org.json.JSONException;

/**
 * The app's helper for Google Play in-app billing (version 3). It binds to the device's Play
 * billing service, runs the purchase flow (the service's purchase screen answers through the
 * activity's result, handed to handleActivityResult), consumes owned items, and lists owned items
 * and SKU details. The listeners of the asynchronous calls run on the main thread.
 */
public class IabHelper {

    /**
     * Called on the main thread when a connection arrives, or on the caller's thread from
     * startSetup when binding fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * purchase is non-null only with a successful result.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * results line up with purchases by index.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * inventory is null whenever result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** The billing service's response codes used here. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used for the helper's own "not set up" and binding failures, not only when the service
     * reports it.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The helper's own codes, for what goes wrong on this side of the service. */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Returned by consume without calling the service, for subscriptions or purchases without a
     * token.
     */
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * setPackage makes this bind intent explicit, naming the Play Store package as its only
     * target.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private final Logger logger = new Logger(IabHelper.class);
    private final Context context;
    /**
     * Results from the background threads are posted here so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    /**
     * Volatile: written on the main thread by the connection callbacks and dispose, read by the
     * consume and inventory threads.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /** The purchase flow waiting for its activity result. */
    private int purchaseRequestCode;
    /**
     * Item type of the pending flow, stamped on the Purchase built from its result.
     */
    private String purchaseItemType;
    /**
     * Non-null only while a flow awaits its result; cleared when the result arrives, on a launch
     * error, or by dispose.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging) {
            logger.d(message);
        }
    }

    /**
     * Binds to the billing service and checks that it bills in-app items with API version 3. The
     * listener hears the outcome once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is stored before binding so its callback can check that it is still the
        // current one.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection replaced by a later startSetup or cleared by dispose or a failed
                // bind returns without telling the listener.
                if (serviceConnection != this) {
                    return;
                }
                // asInterface gives null for a null binder, reported as billing unavailable.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (connected == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Only in-app support at API version 3 is checked; subscription support is
                        // not tested here.
                        int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
                        if (result.isSuccess()) {
                            // On any failure service stays null, so later calls answer as not set
                            // up.
                            service = connected;
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                debug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then answer as not set up; the connection stays registered, so
                // dispose still unbinds it.
                service = null;
            }
        };
        boolean bound = false;
        try {
            // bindService may throw SecurityException; both that and a false return are reported
            // to the listener as unavailable.
            bound = context.bindService(new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logger.w(e);
        }
        if (!bound) {
            // Cleared so dispose does not unbind a connection that was never bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the service; the helper is of no use after this. */
    public void dispose() {
        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection not registered;
                // it is logged and disposal goes on.
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                logger.w(e);
            }
        }
        serviceConnection = null;
        service = null;
        // A pending purchase flow is dropped, so its later activity result makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, payload);
    }

    /**
     * Asks the service for the purchase screen of this SKU and starts it for a result with this
     * request code; the result reaches the listener through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        // Read once so a dispose or disconnect on another thread cannot null it between the check
        // and the call.
        IInAppBillingService billing = service;
        if (billing == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up."), null);
            return;
        }
        try {
            // payload goes out with the request; the outcome is read from the returned bundle's
            // response code.
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The flow is stored before the screen starts, since its result may arrive any time
            // after; a later launch overwrites it, so only one flow is ever pending.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            debug("Launching buy intent for " + sku + ", request code " + requestCode);
            // The purchase screen answers the activity's onActivityResult with this request code,
            // which the caller must pass on to handleActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a stray result with this code is not taken for the failed flow.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the activity result of the purchase flow started with this request code, and tells its
     * listener; false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Results for other request codes, or with no flow pending, are left to the caller through
        // false.
        if (listener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before any listener call, so each flow is answered once.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, leaving the decision to resultCode; RESULT_OK with
        // a non-OK code passes that code on.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // JSON or null-pointer failures while building the Purchase are both reported as a
                // bad response.
                Purchase purchase = new Purchase(purchaseItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // consume blocks on the service, hence the new thread; the listener then runs on
                // the main thread.
                final IabResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Purchases are consumed one by one in list order; a failure does not stop the
                // rest.
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** Only owned in-app items with a token can be consumed. */
    private IabResult consume(Purchase purchase) {
        // Read once, as in launchPurchaseFlow, so the null check and the call see the same
        // service.
        IInAppBillingService billing = service;
        if (billing == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up.");
        }
        // Subscriptions and purchases without a token are refused before any service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()) || purchase.getToken() == null) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type " + purchase.getItemType() + " can't be consumed.");
        }
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            // The service's code is passed on unchanged; only the message depends on it being OK.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                    + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /** Lists the owned items of both types, off the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result, leaving inventory
                // null on failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // Owned items only: no SKU details are asked for.
                    inventory = queryInventory(false, null, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Lists the owned items of both types and, when querySkuDetails is set, the details of the
     * given in-app and subscription SKUs. Blocks on the service: not for the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up."));
        }
        Inventory inventory = new Inventory();
        try {
            // Both types are queried in turn; a failure in either drops everything gathered and
            // throws.
            queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
            queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        } catch (RemoteException e) {
            // Remote and JSON errors get the helper's own codes, while an IabException from a
            // non-OK service response passes through with the service's code.
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
        }
        return inventory;
    }

    private void queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        String continuationToken = null;
        // Owned items come in pages: each call passes the token from the previous page, and the
        // loop ends on a null or empty token. Example: one token, then none, takes two calls.
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index; a missing data list adds nothing for
            // that page.
            for (int i = 0; data != null && i < data.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
    }

    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException, IabException {
        // Copied into an ArrayList, which the bundle needs; a null or empty SKU list skips the
        // service call.
        ArrayList<String> asked = new ArrayList<String>(skus != null ? skus : Collections.<String>emptyList());
        if (asked.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", asked);
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error refreshing inventory (querying prices of items)."));
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // Each returned JSON string becomes one SkuDetails; a missing list adds none.
        for (int i = 0; list != null && i < list.size(); i++) {
            inventory.addSkuDetails(new SkuDetails(list.get(i)));
        }
    }
}
