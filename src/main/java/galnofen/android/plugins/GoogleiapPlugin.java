/*
 * Connects the virtual store's purchase, restore, subscription-check and product-detail requests
 * to in-app billing, with one IabHelper per activity. The activity lifecycle drives the helpers:
 * init and onCreate create a helper for an activity and start its asynchronous setup, onDestroy
 * disposes of it, and onActivityResult forwards purchase results to it. Each billing request first
 * looks up the helper for its activity and goes ahead only if the pair's flag says setup
 * succeeded; otherwise most requests report a "setup not finished" failure. Results come back
 * through the inner proxy listeners, which wrap each purchase's JSON and signature through
 * getPurchaseResponse before handing them on.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.iap.google.impl.util.IabException;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.iap.google.impl.util.IabResult;
import galnofen.android.iap.google.impl.util.Inventory;
import galnofen.android.iap.google.impl.util.Purchase;
import galnofen.android.iap.google.impl.util.SkuDetails;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.AppStoreInfo;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductType;
import galnofen.android.virtualstore.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.plugin.BaseIapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/** This class is the plugin for integrating Google's Play Store IAP. It wraps
 * Google's libraries and provides also the IAP to be completely transparent
 * with the developer's sku.
 *
 */
@Plugin(preload = true, version = "1.1")
public class GoogleiapPlugin extends BaseIapPlugin implements
        ActivityLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin,
        IapPlugin {

    private Logger logger = new Logger(GoogleiapPlugin.class);

    /**
     * Maps each activity to its helper and a flag that becomes true only after that helper's setup
     * succeeds. The map exists only once init has set it, and every other method reaches it
     * through get().
     */
    private AtomicReference<HashMap<Activity, Pair<IabHelper, Boolean>>> iapHelpers = new AtomicReference<HashMap<Activity, Pair<IabHelper, Boolean>>>();

    private boolean billingSupported = false;

    /** Currently active restore requests.
     *
     */
    private CopyOnWriteArrayList<IapRestore> restoreRequests = new CopyOnWriteArrayList<IapRestore>();

    /**
     * Product details keyed by store SKU. updateSkuDetails fills it and getAppStoreInfo reads it.
     */
    private IapProducts iapProducts = new IapProducts();

    /** Consumes the given purchases. This will be done asynchronously.
     *
     * @param purchases multiple purchases to be consumed
     */
    private void consumePurchase(
            final List<Purchase> purchases) {

        // The helper is chosen by whichever activity is current when this runs. If that helper is
        // missing or not set up, nothing is consumed and nothing is reported.
        Activity currentActivity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();

        if (this.iapHelpers.get().containsKey(currentActivity) && this.iapHelpers.get().get(currentActivity).second) {

            this.iapHelpers.get().get(currentActivity).first
                    .consumeAsync(
                    purchases,
                    new IabHelper.OnConsumeMultiFinishedListener() {

                        @Override
                        public void onConsumeMultiFinished(
                                List<Purchase> purchases,
                                List<IabResult> results) {

                            // Pairs the nth result with the nth purchase. The loop is bounded by
                            // the result list.
                            Iterator<IabResult> resultIt = results.iterator();
                            Iterator<Purchase> purchaseIt = purchases.iterator();

                            while (resultIt.hasNext()) {
                                IabResult result = resultIt.next();
                                Purchase purchase = purchaseIt.next();

                                logger.d("Consumption finished. Purchase: "
                                        + purchase + ", result: " + result);

                                // The outcome is only logged; no listener or callback is told
                                // whether consumption worked.
                                if (result.isSuccess()) {
                                    logger.d("Consumption successful. Provisioning.");
                                } else {
                                    logger.e("Error while consuming: " + result);
                                }
                                logger.d("End consumption flow.");
                            }
                        }
                    });
        }
    }

    /** Consumes the given purchase. This will be done asynchronously.
     *
     * @param purchase the purchase to consume
     */
    private void consumePurchase(
            final Purchase purchase) {

        // Same lookup as the multi-purchase variant: with no ready helper for the current
        // activity, the call silently does nothing.
        Activity currentActivity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();

        if (this.iapHelpers.get().containsKey(currentActivity) && this.iapHelpers.get().get(currentActivity).second) {

            this.iapHelpers.get().get(currentActivity).first
                    .consumeAsync(
                    purchase,
                    new IabHelper.OnConsumeFinishedListener() {

                        @Override
                        public void onConsumeFinished(Purchase purchase,
                                IabResult result) {

                            logger.d("Consumption finished. Purchase: "
                                    + purchase + ", result: " + result);

                            if (result.isSuccess()) {
                                logger.d("Consumption successful. Provisioning.");
                            } else {
                                logger.e("Error while consuming: " + result);
                            }
                            logger.d("End consumption flow.");
                        }
                    });

        }
    }

    /**
     * Builds the object shared by purchase, restore and subscription results: the purchase's
     * original JSON under signedData and its signature under signature. If a put throws, the
     * partly filled object is still returned.
     */
    private JSONObject getPurchaseResponse(String signedData, String signature) {
        JSONObject json = new JSONObject();

        try {
            json.put("signedData", signedData);
            json.put("signature", signature);
        } catch (JSONException exception) {
            //do nothing...
        }

        return json;
    }

    /** Initialize heavy-weight IabHelper object.
     *
     */
    private void initIabHelper(final Activity activity) {

        //setup
        loadIapPurchases("google");

        // A helper already registered for this activity is kept as it is, so calling init and then
        // onCreate for the same activity starts setup only once.
        if (!this.iapHelpers.get().containsKey(activity)){

            // The helper is built from the Galnofen context, not from the activity passed in; the
            // activity serves only as the map key.
            final IabHelper mHelper = new IabHelper(getGalnofenContext().getContext());

            // initialize heavy-weight IabHelper object
            // mHelper is stored as a pair of IabHelepr and boolean indicateing whether setup is finished.
            iapHelpers.get().put(activity, new Pair<IabHelper, Boolean>(mHelper, false));

            // do debugging for IabUtil, must be turned off for production!
            mHelper.enableDebugLogging(getEnvars().optBoolean("debug", false));

            // Start setup of IabUtil. This should be done only once when the
            // app's activity starts up, or if it is re-created/initialized.
            logger.d("Starting setup.");

            // Setup is asynchronous. Until its listener marks the pair true, every request for
            // this activity fails or is skipped as not set up.
            mHelper.startSetup(
                    new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {

                            // The null check skips the update if onDestroy removed the activity
                            // before setup finished, so a disposed helper is not put back into the
                            // map.
                            if (result.isSuccess() && iapHelpers.get().get(activity) != null) {
                                // Only a successful setup marks the helper as finished, so later
                                // calls never use a helper whose setup failed.
                                iapHelpers.get().put(activity, new Pair<IabHelper, Boolean>(mHelper, true));
                            }

                            logger.d("Setup finished.");

                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                logger.w("Problem setting up in-app billing: "
                                        + result);
                                return;
                            }

                            logger.d("Setup successful.");

                            // Product details are loaded right after setup only when the
                            // skProductCache envar is set.
                            if (getEnvars().optBoolean("skProductCache")) {
                                // update the product package details for IAP product cache
                                updateSkuDetails();
                            }
                        }
                    });
        }
    }

    /** Checks for active subscriptions. This is done asynchronously.
     *
     */
    @Override
    public void checkSubscriptions() {

        // The outcome arrives later through SubscriptionCheckProxy, which reports to the same
        // subscription callback used for the failure below.
        Activity currentActivity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();

        // With no ready helper, no check is started and the check fails at once.
        if (this.iapHelpers.get().containsKey(currentActivity) && this.iapHelpers.get().get(currentActivity).second) {
            this.iapHelpers.get().get(currentActivity).first
                    .queryInventoryAsync(new SubscriptionCheckProxy());
        } else {
            getSubscriptionCallback().onCheckFail(new VirtualStoreException("setup not finished"));
        }
    }

    @Override
    public AppStoreInfo getAppStoreInfo(String appSku) {

        // Returns null when the SKU has no cached details or when any step throws. Price fields
        // are added only when getPriceAndCurrency returns a non-null split, with the currency at
        // index 0 and the price at index 1.
        AppStoreInfo appStoreInfo = null;

        try {

            // The app SKU is mapped to its store SKU first, because the cache is keyed by store
            // SKU.
            SkuDetails skuDetails = iapProducts.get(getAppStoreSku(appSku));

            if (skuDetails != null) {
                JSONObject jsonInfo = new JSONObject();

                String[] priceAndCurrency = getPriceAndCurrency(skuDetails.getPrice());

                if (priceAndCurrency != null) {
                    jsonInfo.put("currency", priceAndCurrency[0]);
                    jsonInfo.put("price", priceAndCurrency[1]);
                }

                jsonInfo.put("productTitle", skuDetails.getTitle());

                appStoreInfo = new AppStoreInfo(jsonInfo);
            }

        } catch (Exception e) {
            logger.d(e);
        }

        return appStoreInfo;
    }

    @Override
    public void init() {
        super.init();

        // A fresh map replaces any earlier one and drops the helpers stored there. It must be set
        // before initIabHelper, which writes into it.
        iapHelpers.set(new HashMap<Activity, Pair<IabHelper, Boolean>>());

        initIabHelper(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
    }

    @Override
    public boolean isPurchaseReady() {
        // Readiness depends only on the SKU mappings, not on helper setup; requestPurchase checks
        // setup on its own.
        return isSkuMappingsAvailable();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {

        logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Before setup finishes, the result is neither handled by the helper nor passed on to the
        // superclass.
        if (!iapHelpers.get().containsKey(activity) || !iapHelpers.get().get(activity).second) {
            logger.d("setup not finished");
        } else if (!iapHelpers.get().get(activity).first
                .handleActivityResult(requestCode, resultCode, data)) {
            // Results the helper does not claim go on to the base plugin.
            super.onActivityResult(activity, requestCode, resultCode, data);

            logger.d("onActivityResult not handled by IABUtil.");
        } else {
            logger.d("onActivityResult handled by IABUtil.");
        }

    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);

        initIabHelper(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        logger.d("Destroying helper.");
        // The helper is disposed of and removed, so later requests for this activity fail as not
        // set up, and a later onCreate for it builds a new helper.
        if (iapHelpers.get().containsKey(activity)) {
            iapHelpers.get().get(activity).first.dispose();
            iapHelpers.get().remove(activity);
        }

        super.onDestroy(activity);
    }

    @Override
    public void requestPurchase(IapPurchase iapPurchase) {

        try {
            // When prepareIap returns false, this method notifies no listener itself.
            if (!prepareIap(iapPurchase)) {
                return;
            }

            // If the helper is missing or its setup has not finished, the purchase fails at once.
            if (this.iapHelpers.get().containsKey(iapPurchase.getActivity()) && this.iapHelpers.get().get(iapPurchase.getActivity()).second) {
                IabHelper mHelper = this.iapHelpers.get().get(iapPurchase.getActivity()).first;

                // The transaction ID is sent as the developer payload, tying the store purchase to
                // this transaction.
                String payload = iapPurchase.getIapTransaction().getTransactionId();

                ProductPackage productPackage = getProductPackage(iapPurchase.getIapTransaction().getAppSku());

                // Only the first bundle's product type picks the flow. Consumable and
                // NonConsumable use the in-app purchase flow; any other type uses the subscription
                // flow.
                if (productPackage != null && productPackage.getProductPackageBundles().size() > 0) {

                    if (
                            productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Consumable)
                            ||
                            productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.NonConsumable)
                            ) {
                        // The purchase's hash code, cut to its low 16 bits, is the request code:
                        // non-negative, as a result needs. onActivityResult hands that code back
                        // to the same activity's helper.
                        mHelper.launchPurchaseFlow(iapPurchase.getActivity(),
                                iapPurchase.getIapTransaction().getAppStoreSku(), iapPurchase.hashCode() & 0xffff,
                                new IabPurchaseProxy(iapPurchase), payload);
                    } else {
                        mHelper.launchSubscriptionPurchaseFlow(iapPurchase.getActivity(),
                                iapPurchase.getIapTransaction().getAppStoreSku(), iapPurchase.hashCode() & 0xffff,
                                new IabPurchaseProxy(iapPurchase), payload);
                    }
                } else {
                    // A missing package, or one with no bundles, fails straight away without
                    // launching any flow.
                    iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException("Package " + iapPurchase.getIapTransaction().getAppSku() + " not found"));
                }
            } else {
                iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException("setup not finished"));
            }

        } catch (Exception ex) {
            // Any exception thrown in the block above becomes an onIapFailed call that wraps the
            // exception.
            iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException(ex));
        }

    }

    @Override
    public void restorePurchase(IapRestore iapRestore) {

        Activity currentActivity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();

        // The result arrives through IabRestoreProxy. The request is recorded in restoreRequests
        // after the query starts.
        if (this.iapHelpers.get().containsKey(currentActivity) && this.iapHelpers.get().get(currentActivity).second) {
            this.iapHelpers.get().get(currentActivity).first
                    .queryInventoryAsync(
                            new IabRestoreProxy(iapRestore));

            this.restoreRequests.add(iapRestore);
        } else {
            // This failure path calls the listener without setting an exception on the restore,
            // unlike the failure path in IabRestoreProxy.
            iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
        }
    }

    @Override
    protected void updateSkuDetails() {

        Activity currentActivity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();

        // Sorts store SKUs by the first bundle's type: Consumable and NonConsumable go to
        // consumableSkus, which are queried as in-app items, and any other type goes to otherSkus.
        // Packages with no store SKU are left out. Example: a consumable package mapped to "a" and
        // a package of another type mapped to "b" give consumableSkus [a] and otherSkus [b].
        if (this.iapHelpers.get().containsKey(currentActivity) && this.iapHelpers.get().get(currentActivity).second) {
            List<String> consumableSkus = new ArrayList<String>();
            List<String> otherSkus = new ArrayList<String>();

            for (ProductPackage pp : getAllProductPackages()) {

                String appStoreSku = getAppStoreSku(pp.getPackageId());

                if (pp != null && pp.getProductPackageBundles().size() > 0 &&
                        (pp.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Consumable)
                        || pp.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.NonConsumable))) {

                    if (appStoreSku != null) {
                        consumableSkus.add(appStoreSku);
                    }
                } else if (appStoreSku != null) {
                    otherSkus.add(appStoreSku);
                }
            }

            // Runs a blocking inventory query on the calling thread. An IabException there is only
            // logged, so the success callback below still fires.
            iapProducts.cache(consumableSkus, otherSkus, this.iapHelpers.get().get(currentActivity).first);

            // Inherited flag marking that product details have been loaded.
            isPackagesDetailsCached = true;

            getVirtualStorePackagesUpdateCallback().onPackagesUpdateSuccess();
        } else {
            logger.d("setup not finished");

            // Without a ready helper, the packages-update callback fails and the cache is left
            // unchanged.
            getVirtualStorePackagesUpdateCallback().onPackagesUpdateFail(new VirtualStoreException("setup not finished"));
        }
    }

    /** Represents google's product details.
     *
     */
    private class IapProducts {

        /**
         * Entries are overwritten by SKU and never cleared, so details from earlier loads stay
         * available.
         */
        private HashMap<String, SkuDetails> productList = new HashMap<String, SkuDetails>();

        private void cache(SkuDetails skuDetails) {
            productList.put(skuDetails.getSku(), skuDetails);
        }

        public void cache(List<String> consumableSkus, List<String> otherSkus, IabHelper helper) {

            try {
                // Passing true asks the helper for SKU details as well as owned purchases, for
                // both lists.
                Inventory inventory = helper.queryInventory(true, consumableSkus, otherSkus);

                // only the in-app product details are cached
                for (String sku : consumableSkus) {
                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                    if (skuDetails != null) {
                        cache(skuDetails);
                    }
                }

            } catch (IabException e) {
                logger.d(e);
            }
        }

        /**
         * Returns null for any SKU not cached, which includes every SKU passed in otherSkus.
         */
        public SkuDetails get(String id) {
            return productList.get(id);
        }
    }

    /** Proxy for IabHelper's QueryInventoryFinishedListener.
     * <p>
     * </p>
     *
     */
    private class IabRestoreProxy implements
            IabHelper.QueryInventoryFinishedListener {

        /** The current restore request associated with this proxy.
         *
         */
        private IapRestore iapRestore;

        /**
         * Holds the restore request so the asynchronous result can be filled into it and reported
         * to its listener.
         */
        public IabRestoreProxy(IapRestore restore) {
            iapRestore = restore;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logger.d("IabRestoreProxy query inventory finished");

            // On success, every owned purchase in the inventory is added, whether it is an in-app
            // item or a subscription.
            if (result.isSuccess()) {

                for (Purchase purchase : inventory.getAllPurchases()) {
                    // Each entry carries the app SKU mapped back from the store SKU, the store SKU
                    // itself, and the signed purchase response.
                    String sku = purchase.getSku();
                    iapRestore.addSku(new IapRestore.Sku(getAppSku(sku), sku,
                            getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
                }

                iapRestore.getIapRestoreListener().onIapRestoreSuccess(
                        iapRestore);

            } else {
                // The helper's message is stored on the restore before the listener is told, so
                // the listener can read why it failed.
                iapRestore.setGalnofenException(new GalnofenException(result.getMessage()));
                iapRestore.getIapRestoreListener().onIapRestoreFailed(
                        iapRestore);
            }
        }
    }

    /** Proxy for IabHelper's OnIabPurchaseFinisheListener.
     * <p>
     * </p>
     *
     */
    private class IabPurchaseProxy implements
            IabHelper.OnIabPurchaseFinishedListener {

        /** The current purchase request associated with this proxy.
         *
         */
        private IapPurchase iapPurchase;

        /** Instantiates an IAB Purchase listener.
         *
         * @param iapPurchase user purchase request
         */
        public IabPurchaseProxy(IapPurchase iapPurchase) {
            // Each launch gets its own proxy, so the result is always reported to the purchase
            // that started it.
            this.iapPurchase = iapPurchase;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                // -1005: purchase cancelled by the user
                if (result.getResponse() == -1005) {
                    iapPurchase.getIapPurchaseListener().onIapCanceled(iapPurchase);
                } else {
                    iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException(result.getMessage()));
                }

            } else {

                // The signed response is stored on the transaction before the state check, so it
                // is set even for transactions this method does not report.
                iapPurchase.getIapTransaction().setPurchaseResponse(
                        getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature()).toString());

                // Only transactions in the Checkout state reach the listener; for any other state
                // the result is only logged and no listener is called.
                if (iapPurchase.getIapTransaction().getTransactionState() == IapTransaction.TransactionState.Checkout) {

                    try {
                        ProductPackage productPackage = getProductPackage(iapPurchase.getIapTransaction().getAppSku());

                        // Only Consumable products are consumed; NonConsumable purchases stay
                        // owned. A missing package throws here and is only logged.
                        if (productPackage.getProductPackageBundles().size() > 0 &&
                                productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Consumable)) {
                            consumePurchase(purchase);
                        }
                    } catch (Exception e) {
                        logger.d(e);
                    }

                    // Success is reported without waiting for consumption, which runs
                    // asynchronously and whose outcome is only logged.
                    iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
                } else {
                    logger.d("do not handle transaction state other than CHECKOUT");
                }
            }
        }
    }

    /** Proxy for IabHelper's QueryInventoryFinishedListener.
     * <p>
     * </p>
     *
     */
    private class SubscriptionCheckProxy implements
            IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Each check builds a new result object from the inventory the helper returns.
            logger.d("SubscriptionCheckProxy query inventory finished");

            if (result.isSuccess()) {
                IapSubscriptionCheck iapRestore = new IapSubscriptionCheck();

                for (Purchase purchase : inventory.getAllPurchases()) {
                    // Only purchases with item type "subs" are reported; in-app purchases in the
                    // same inventory are skipped.
                    if (purchase.getItemType().equals("subs")) {
                        String sku = purchase.getSku();
                        iapRestore.addSku(new IapSubscriptionCheck.Sku(getAppSku(sku), sku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
                    }
                }

                getSubscriptionCallback().onCheckSuccess(iapRestore);

            } else {
                // A failed query passes the helper's message to the callback wrapped in a
                // VirtualStoreException.
                getSubscriptionCallback().onCheckFail(
                        new VirtualStoreException(result.getMessage()));
            }
        }
    }
}
