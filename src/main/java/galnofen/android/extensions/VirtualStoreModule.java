/*
 * Runs in-app purchases, restores, subscription checks and product catalogue queries between the
 * app's callbacks, store-specific IapPlugin instances and server API calls. A purchase is stored
 * in iapPuchaseRequests under its id and then sent to "iapBeginTx". The IapApiCallback methods
 * receive the reply, build and persist the transaction and hand it to the store plugin. The
 * plugin's outcome comes back through IapPurchaseListener, which saves a pending state and feeds
 * the PostPurchaseProcessor. Restores and subscription checks go from the plugin to
 * "iapReportRestore" or "checkSubscriptions". boot must run first because it sets galnofen and
 * callbackCenter, which nearly every method reads.
 */
package galnofen.android.extensions;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.PluginMangerLifeCycleCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.plugins.VirtualstorePlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.PostPurchaseProcessor;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductPurchaseStatusCallback;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.VirtualStore;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.VirtualStoreException;
import galnofen.android.virtualstore.VirtualStoreProductPackageNotFoundException;
import galnofen.android.virtualstore.impl.api.CheckSubscriptionsApiHandler;
import galnofen.android.virtualstore.impl.api.IapAckEndTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapApiHelper;
import galnofen.android.virtualstore.impl.api.IapBeginTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapEndTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapReportRestoreApiHandler;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;
import galnofen.android.virtualstore.impl.callback.SubscriptionCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStoreModuleLifeCycleCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStorePackagesUpdateCallback;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.handler.NonconsumableProductMessageHandler;
import galnofen.android.virtualstore.impl.handler.ProductMessageHandler;
import galnofen.android.virtualstore.impl.method.RequestPurchaseMethodHandler;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualstore.impl.store.IapStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes four roles. It is the Module that Galnofen boots. As a plugin manager lifecycle callback,
 * onPluginManagerUpdated recomputes readiness. As a callback change callback, onCallbackAdd reacts
 * to app registrations. As an IapApiCallback, it receives the results of the iap API handlers
 * registered in boot.
 */
public class VirtualStoreModule implements galnofen.android.core.module.Module, PluginMangerLifeCycleCallback,
        CallbackChangeCallback, IapApiCallback {

    /**
     * UNDEFINED holds only until updatePurchaseState first runs. After that the state toggles
     * between READY and NOT_READY, and lifecycle listeners are notified only on a transition.
     */
    public enum IapModuleStates {
        MODULE_READY, MODULE_NOT_READY, UNDEFINED
    }

    /**
     * Static, so it reaches the module through the reference passed in. It stamps the restore's
     * status and then routes to restoreFail or restoreSuccess. Any exception from those is logged
     * at debug level and swallowed, so the plugin that invoked the listener never sees it.
     */
    public static class IapRestoreListener implements
            galnofen.android.virtualstore.impl.plugin.interfaces.IapRestoreListener {
        public IapRestoreListener(CallbackCenter callbackCenter, GalnofenServices galnofenServices,
                VirtualStoreModule virtualStoreModule) {
            this.galnofenServices = galnofenServices;
            this.callbackCenter = callbackCenter;
            this.virtualStoreModule = virtualStoreModule;
        }

        private CallbackCenter callbackCenter;

        private GalnofenServices galnofenServices;

        private VirtualStoreModule virtualStoreModule;

        @Override
        public void onIapRestoreFailed(IapRestore restore) {
            try {
                // The status is set before reporting, so anything that reads the restore
                // afterwards sees FAILED.
                restore.setRestoreStatus(IapRestore.RestoreStatus.FAILED);

                // A restore that fails without an exception is reported with an "unknown"
                // GalnofenException, so restoreFail never receives null.
                if (restore.getGalnofenException() != null) {
                    virtualStoreModule.restoreFail(restore.getGalnofenException());
                } else {
                    virtualStoreModule.restoreFail(new GalnofenException("unknown"));
                }
            } catch (Exception e) {
                log.d(e);
            }
        }

        @Override
        public void onIapRestoreSuccess(IapRestore restore) {
            try {
                // The app is not told of success here. restoreSuccess first reports the SKUs to
                // the server, and the app hears of completion only from onIapReportRestoreSuccess.
                restore.setRestoreStatus(IapRestore.RestoreStatus.COMPLETED);
                virtualStoreModule.restoreSuccess(restore);
            } catch (Exception e) {
                log.d(e);
            }
        }

    }

    /**
     * Non-static, so it uses the enclosing module's store and processor. Each outcome follows the
     * same order: set a Pending state, persist it through getIapStore, then add the transaction to
     * the PostPurchaseProcessor and run it. The stored state is therefore written before the
     * processor acts on it.
     */
    public class IapPurchaseListener implements galnofen.android.virtualstore.impl.plugin.interfaces.IapPurchaseListener {

        @Override
        public void onIapCanceled(IapPurchase iapPurchase) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
            getIapStore().save(iapTransaction);

            // A cancel is reported to the app at once, before the processor handles the stored
            // PendingCancel transaction.
            purchaseCancel(iapTransaction);
            postPurchaseProcessor.add(iapTransaction);
            postPurchaseProcessor.run();
        }

        @Override
        public void onIapFailed(IapPurchase iapPurchase, VirtualStoreException e) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingFail);
            getIapStore().save(iapTransaction);

            // As with a cancel, the failure reaches the app immediately, carrying the plugin's
            // exception.
            purchaseFail(e, iapTransaction);
            postPurchaseProcessor.add(iapTransaction);
            postPurchaseProcessor.run();
        }

        @Override
        public void onIapSuccess(IapPurchase iapPurchase) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            // Unlike cancel and failure, no app callback fires here. The transaction only enters
            // PendingVerify and goes to the PostPurchaseProcessor.
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingVerify);
            getIapStore().save(iapTransaction);

            postPurchaseProcessor.add(iapTransaction);
            postPurchaseProcessor.run();
        }

    }

    /**
     * Turns IapTransaction outcomes into ProductPurchaseStatusCallback calls that carry
     * ProductPackage objects. Each handler looks up the package from the transaction's store and
     * sku with getPackage. When the lookup returns null, the app receives a failure with a
     * placeholder package and a VirtualStoreProductPackageNotFoundException. So a cancel or
     * completion for an unknown sku reaches the app as a failure.
     */
    private class VirtualStoreProductPurchaseStatusCallbackProxy {

        private HashMap<String, ProductPackage> storeProductPackages;

        /**
         * Builds a map from packageId to package using getProductPackages() called with no ids. A
         * GalnofenException only prints the trace and leaves the map empty, so the lazy getter
         * still returns a proxy.
         */
        private VirtualStoreProductPurchaseStatusCallbackProxy() {

            storeProductPackages = new HashMap<String, ProductPackage>();
            ArrayList<ProductPackage> products;
            try {
                products = getProductPackages();
                for (ProductPackage pp : products) {
                    storeProductPackages.put(pp.getPackageId(), pp);
                }
            } catch (GalnofenException e) {
                e.printStackTrace();
            }
        }

        public void onProductPurchaseCancel(IapTransaction iapTransaction) {
            ProductPackage pp;
            try {
                pp = getPackage(iapTransaction.getAppStore(), iapTransaction.getAppSku());
                if (pp != null) {
                    getProductPurchaseStatusCallback().onProductPurchaseCancel(pp);
                } else {
                    // The placeholder's only meaningful field is the app sku used as its id, so
                    // the app can still tell which purchase the failure refers to.
                    getProductPurchaseStatusCallback().onProductPurchaseFail(
                            new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null,
                                    null, 0, Long.MAX_VALUE, new JSONObject()),
                            new VirtualStoreProductPackageNotFoundException(iapTransaction.getAppSku()));
                }
            } catch (Exception e) {
                log.d(e);
            }

        }

        public void onProductPurchaseComplete(IapTransaction iapTransaction) {
            ProductPackage pp;
            try {
                pp = getPackage(iapTransaction.getAppStore(), iapTransaction.getAppSku());
                if (pp != null) {
                    getProductPurchaseStatusCallback().onProductPurchaseComplete(pp);
                } else {
                    getProductPurchaseStatusCallback().onProductPurchaseFail(
                            new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null,
                                    null, 0, Long.MAX_VALUE, new JSONObject()),
                            new VirtualStoreProductPackageNotFoundException(iapTransaction.getAppSku()));
                }
            } catch (Exception e) {
                log.d(e);
            }
        }

        public void onProductPurchaseFail(IapTransaction iapTransaction, VirtualStoreException exception) {
            ProductPackage pp;
            try {
                pp = getPackage(iapTransaction.getAppStore(), iapTransaction.getAppSku());
                if (pp != null) {
                    // Passes the original exception through when the package is known. An unknown
                    // sku replaces it with the not-found exception.
                    getProductPurchaseStatusCallback().onProductPurchaseFail(pp, exception);
                } else {
                    getProductPurchaseStatusCallback().onProductPurchaseFail(
                            new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null,
                                    null, 0, Long.MAX_VALUE, new JSONObject()),
                            new VirtualStoreProductPackageNotFoundException(iapTransaction.getAppSku()));
                }
            } catch (Exception e) {
                log.d(e);
                // Unlike the other handlers, an exception here still reaches the app. It becomes a
                // not-found failure whose placeholder has a null bundle list instead of an empty
                // one.
                getProductPurchaseStatusCallback()
                        .onProductPurchaseFail(
                                new ProductPackage(iapTransaction.getAppSku(), null, null, null, null, null, 0,
                                        Long.MAX_VALUE, new JSONObject()),
                                new VirtualStoreProductPackageNotFoundException(iapTransaction.getAppSku()));
            }

        }

        public void onProductRestoreComplete(List<String> appSkus) {
            ArrayList<ProductPackage> packages;
            try {
                // An empty sku list is answered with an empty package list directly, so
                // getProductPackages is never called with no ids on this path.
                if (appSkus.isEmpty()) {
                    packages = new ArrayList<ProductPackage>();
                } else {
                    packages = getProductPackages(appSkus.toArray(new String[0]));
                }
                getProductPurchaseStatusCallback().onProductRestoreComplete(packages);
            } catch (Exception e) {
                log.d(e);
            }
        }

        public void onProductRestoreFail(VirtualStoreException exception) {
            try {
                getProductPurchaseStatusCallback().onProductRestoreFail(exception);
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    /**
     * A one-shot listener for one packages query. The constructor registers it on the system
     * channel. Each terminal method forwards to the app's VirtualStoreCallback and then
     * unregisters the proxy. queryProductPackages creates it before calling updateProductDetails,
     * so a package update success or failure delivered on the system channel completes it.
     */
    private class VirtualStoreQueryCallbackProxy implements VirtualStoreCallback, VirtualStorePackagesUpdateCallback {

        private ArrayList<ProductPackage> requestPackages;

        public VirtualStoreQueryCallbackProxy(ArrayList<ProductPackage> requestPackages) {
            this.requestPackages = requestPackages;
            // Because registration happens here, queryProductPackages can create the proxy without
            // keeping a reference to it.
            callbackCenter.addCallback(this, callbackCenter.getChannelManager().getSystemChannel());
        }

        private void removeCallback() {
            callbackCenter.removeCallback(this, callbackCenter.getChannelManager().getSystemChannel());
        }

        @Override
        public void onPackagesUpdateFail(VirtualStoreException exception) {
            onProductPackagesQueryFail(exception);
        }

        @Override
        public void onPackagesUpdateSuccess() {
            // Passes null, which is safe because the completion handler ignores its argument and
            // reports requestPackages.
            onProductPackagesQueryComplete(null);
        }

        @Override
        public void onProductPackagesQueryComplete(ArrayList<ProductPackage> packages) {

            // The store name is resolved once for the whole loop. Each requested package is
            // re-read with getPackage, which attaches fresh store info, and that info is copied
            // onto the requested object. A package missing from the catalogue keeps its original
            // info. A lookup error is logged and that package is skipped.
            String appStore = getAppStoreNameFromEnvarsAndHeader();
            ProductPackage storePackage;
            for (ProductPackage requestPackage : requestPackages) {
                try {
                    storePackage = getPackage(appStore, requestPackage.getPackageId());
                    if (storePackage != null) {
                        requestPackage.setAppStoreInfo(storePackage.getAppStoreInfo());
                    }
                } catch (GalnofenException e) {
                    log.d(e);
                }
            }

            getVirtualStoreCallback().onProductPackagesQueryComplete(requestPackages);
            // Unregistering after forwarding keeps this one-shot proxy from answering later update
            // events meant for other queries.
            removeCallback();
        }

        @Override
        public void onProductPackagesQueryFail(VirtualStoreException exception) {
            getVirtualStoreCallback().onProductPackagesQueryFail(exception);
            removeCallback();
        }

        @Override
        public void onProductsQueryComplete(ArrayList<Product> products) {
            getVirtualStoreCallback().onProductsQueryComplete(products);
            removeCallback();
        }

        @Override
        public void onProductsQueryFail(VirtualStoreException exception) {
            getVirtualStoreCallback().onProductsQueryFail(exception);
            removeCallback();
        }
    }

    /**
     * Registered on the system channel in boot to receive the plugin's subscription check results.
     * A success posts the per-sku results to the "checkSubscriptions" API. The
     * CheckSubscriptionsApiHandler registered in boot handles that reply. A failure goes to the
     * app's SubscriptionStatusCallback.
     */
    private class VirtualStoreSubscriptionProxy implements SubscriptionCallback {
        @Override
        public void onCheckFail(VirtualStoreException exception) {
            SubscriptionStatusCallback cb = callbackCenter.getCallback(SubscriptionStatusCallback.class);
            // The callback is fetched at call time. checkSubscriptions refuses to start a check
            // unless one is set.
            cb.onSubscriptionCheckFail(new VirtualStoreException(exception));
        }

        @Override
        public void onCheckSuccess(IapSubscriptionCheck subscriptionCheck) {
            try {
                JSONObject params = new JSONObject();
                // The array is sent as "checkResponses". If building or executing the request
                // throws, the app gets a check failure instead of silence.
                params.put("checkResponses", subscriptionCheck.getSkuJSONArray());
                galnofen.getGalnofenServices().getApiManager().execute("checkSubscriptions", params);
            } catch (Exception e) {
                SubscriptionStatusCallback cb = callbackCenter.getCallback(SubscriptionStatusCallback.class);
                cb.onSubscriptionCheckFail(new VirtualStoreException(e));
            }
        }
    }

    private static final Logger log = new Logger(VirtualStoreModule.class);

    /**
     * Set in boot from the Galnofen services. Methods that read it must run after boot.
     */
    private CallbackCenter callbackCenter;

    /**
     * Created in boot and also registered as a callback there. Every IapPurchaseListener outcome
     * is queued into it and run.
     */
    private PostPurchaseProcessor postPurchaseProcessor;

    /**
     * Holds in-flight purchases keyed by IapPurchase id. That id is sent as "iapPurchaseId" with
     * iapBeginTx and read back from the payload params in every API result handler to find the
     * purchase. A ConcurrentHashMap lets those handlers read it while purchase adds entries.
     */
    private ConcurrentHashMap<String, IapPurchase> iapPuchaseRequests = new ConcurrentHashMap<String, IapPurchase>();

    /**
     * Created lazily by getIapStore, so always read it through that getter.
     */
    private IapStore iapStore;

    private Galnofen galnofen;

    /**
     * Created with the module. boot registers it on the system channel so plugin subscription
     * results reach it.
     */
    private VirtualStoreSubscriptionProxy virtualStoreSubscriptionCheckProxy = new VirtualStoreSubscriptionProxy();

    /**
     * Current readiness as last computed by updatePurchaseState. isPurchaseReady and onCallbackAdd
     * read it.
     */
    private IapModuleStates iapModuleStates = IapModuleStates.UNDEFINED;

    /**
     * Created lazily because constructing it queries the catalogue plugin for every package. That
     * query is deferred until a purchase or store callback is added or an outcome is first
     * reported.
     */
    private VirtualStoreProductPurchaseStatusCallbackProxy virtualStoreProductPurchaseStatusCallbackProxy;

    /**
     * Resolves the plugin from the transaction, which also fills in its store or marks
     * MISSING_APPSTORE. It then refreshes product details and only afterwards asks the plugin to
     * start the purchase. Every error surfaces as a VirtualStoreException, which
     * onIapBeginTxSuccess turns into a listener failure.
     */
    private void checkoutIapPlugin(IapPurchase iapPurchase) throws VirtualStoreException {
        try {
            IapPlugin iapPlugin = getIapPlugin(iapPurchase.getIapTransaction());

            try {
                iapPlugin.updateProductDetails();
            } catch (Exception e) {
                throw new VirtualStoreException(e);
            }

            iapPlugin.requestPurchase(iapPurchase);
        } catch (Exception e) {
            throw new VirtualStoreException(e);
        }
    }

    /**
     * Builds tracking info for a transaction. Quantity and the store fields are filled only when
     * the package lookup succeeds. If the lookup throws or yields no package, the error is logged
     * at verbose level and only the transaction fields below are set.
     */
    private TrackIapInfo getAppEventIapInfo(IapTransaction iapTransaction) {
        TrackIapInfo iapInfo = new TrackIapInfo();

        try {
            ProductPackage pp = this.getPackage(iapTransaction.getAppStore(), iapTransaction.getAppSku());
            // Each transaction counts as a quantity of exactly one.
            iapInfo.setQuantity(1);
            if (pp.getAppStoreInfo() != null) {
                iapInfo.setAppStoreProductTitle(pp.getAppStoreInfo().getProductTitle());
                iapInfo.setPrice(pp.getAppStoreInfo().getPrice());
                iapInfo.setCurrency(pp.getAppStoreInfo().getCurrency());
            }
        } catch (Exception e) {
            log.v(e.toString());
        }

        iapInfo.setPackageId(iapTransaction.getAppSku());
        iapInfo.setPurchaseResponse(iapTransaction.getPurchaseResponse());
        iapInfo.setAppStoreSku(iapTransaction.getAppStoreSku());
        iapInfo.setTransactionId(iapTransaction.getTransactionId());
        iapInfo.setAppStore(iapTransaction.getAppStore());

        return iapInfo;
    }

    /**
     * Looks up the tracking callback across both the system and the default channel, unlike the
     * app callbacks, which use the plain lookup.
     */
    private TrackIapCallback getAppEventIapInfoCallback() {
        return callbackCenter.getCallback(TrackIapCallback.class, callbackCenter.getChannelManager().getSystemChannel(),
                callbackCenter.getChannelManager().getDefaultChannel());
    }

    /**
     * The transaction's own store name wins. A null or "" value falls back to the plugin- or
     * session-derived name.
     */
    private String getAppStoreName(IapTransaction iapTransaction) {
        String appStore = iapTransaction.getAppStore();
        if (appStore == null || appStore.equals("")) {
            appStore = this.getAppStoreNameFromEnvarsAndHeader();
        }
        return appStore;
    }

    /**
     * Static access through the Galnofen singleton. It throws ModuleNotFoundException when this
     * module is not registered.
     */
    public static VirtualStoreModule getModule() throws ModuleNotFoundException, ClassCastException {
        return Galnofen.getInstance().getModule(VirtualStoreModule.class);
    }

    private VirtualstorePlugin getPlugin() throws GalnofenException {
        // The catalogue comes from the plugin named "virtualstore". The cast throws
        // ClassCastException if a plugin of another type is registered under that name.
        return (VirtualstorePlugin) galnofen.getPluginManager().getPlugin("virtualstore");
    }

    private ProductPurchaseStatusCallback getProductPurchaseStatusCallback() {
        return callbackCenter.getCallback(ProductPurchaseStatusCallback.class);
    }

    /**
     * Maps transaction states to API purchase status names. PendingVerify, Verified and
     * PendingSuccessCallback all count as COMPLETED, and the pending and final forms of fail and
     * cancel share a status. Any other state, such as Init, yields null.
     */
    private String getPurchaseStatus(IapTransaction.TransactionState state) {
        String purchaseStatus = null;
        switch (state) {
            case PendingVerify:
            case Verified:
            case PendingSuccessCallback:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.COMPLETED.name();
                break;
            case PendingFail:
            case Failed:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.FAILED.name();
                break;
            case PendingCancel:
            case Canceled:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.CANCELED.name();
                break;
        }
        return purchaseStatus;
    }

    private VirtualStoreCallback getVirtualStoreCallback() {
        return callbackCenter.getCallback(VirtualStoreCallback.class);
    }

    /**
     * Reports through AppEventModule. If that module is absent, the event is dropped and the
     * exception is logged at debug level.
     */
    private static void logEvent(String eventName, Map<String, String> event) {
        try {
            AppEventModule.getModule().report(eventName, event, null);
        } catch (ModuleNotFoundException e) {
            log.d(e);
        }
    }

    /**
     * The app callback is posted to the services handler, so it runs there rather than on the
     * caller's thread. The tracking callback below is invoked directly on the caller's thread.
     */
    private void restoreFail(final GalnofenException e) {
        log.d("restoreFailed  exception:%s", e.toString());

        galnofen.getGalnofenServices().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getVirtualStoreProductPurchaseStatusCallbackProxy().onProductRestoreFail(new VirtualStoreException(e));
                } catch (Exception ex) {
                    log.e(ex);
                }
            }
        });

        // The event map is filled in an instance initializer of an anonymous HashMap subclass. The
        // same pattern is used for every event map in this class.
        getAppEventIapInfoCallback().onRestoreEventFail(new HashMap<String, String>() {
            {
                put("error", e.toString());
            }
        });
    }

    /**
     * Sends the restored SKUs and a COMPLETED status to "iapReportRestore". The app is not told of
     * success here: onIapReportRestoreSuccess does that once the API succeeds. A failure while
     * building or executing the request goes to restoreFail.
     */
    private void restoreSuccess(IapRestore iapRestore) {
        try {
            JSONObject params = new JSONObject();
            params.put("restoreResponses", iapRestore.getSkuJSONArray());
            params.put("restoreStatus", IapRestore.RestoreStatus.COMPLETED.toString());
            galnofen.getGalnofenServices().getApiManager().execute("iapReportRestore", params);
        } catch (Exception e) {
            restoreFail(new GalnofenException(e));
        }

    }

    /**
     * The module counts as ready when at least one IapPlugin reports isPurchaseReady, and the loop
     * stops at the first one. From UNDEFINED either outcome is announced. After that only changes
     * are announced. For example, NOT_READY with a plugin that becomes ready gives READY and
     * onVirtualStoreReady, while READY that stays ready does nothing. A null plugin manager or a
     * GalnofenException leaves the state unchanged.
     */
    private void updatePurchaseState() {

        if (galnofen.getPluginManager() != null) {

            boolean moduleReady = false;
            try {
                List<IapPlugin> iapPlugins = galnofen.getPluginManager().getPlugins(IapPlugin.class);
                for (Plugin iapPlugin : iapPlugins) {
                    if (((IapPlugin) iapPlugin).isPurchaseReady()) {
                        moduleReady = true;
                        break;
                    }
                }

                VirtualStoreModuleLifeCycleCallback cb = callbackCenter.getCallback(
                        VirtualStoreModuleLifeCycleCallback.class, callbackCenter.getChannelManager().getSystemChannel(),
                        callbackCenter.getChannelManager().getDefaultChannel());

                if (iapModuleStates == IapModuleStates.UNDEFINED) {
                    if (moduleReady) {
                        iapModuleStates = IapModuleStates.MODULE_READY;
                        cb.onVirtualStoreReady();
                    } else {
                        iapModuleStates = IapModuleStates.MODULE_NOT_READY;
                        cb.onVirtualStoreNotReady();
                    }
                } else if (iapModuleStates == IapModuleStates.MODULE_NOT_READY) {
                    if (moduleReady) {
                        iapModuleStates = IapModuleStates.MODULE_READY;
                        cb.onVirtualStoreReady();
                    }
                } else if (iapModuleStates == IapModuleStates.MODULE_READY) {
                    if (!moduleReady) {
                        iapModuleStates = IapModuleStates.MODULE_NOT_READY;
                        cb.onVirtualStoreNotReady();
                    }
                }
            } catch (GalnofenException e) {
                log.d(e);
            }

        }
    }

    /**
     * galnofen is set first because every later step reads its services. Both message handlers go
     * into the message registry and the callback center. The post-purchase processor is created
     * before it is registered. resume runs last, after every handler and callback above is in
     * place, so any work it restarts finds them registered.
     */
    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        ProductMessageHandler productMessageHandler = new ProductMessageHandler(galnofen.getGalnofenServices(), this);
        NonconsumableProductMessageHandler nonconsumableProductMessageHandler = new NonconsumableProductMessageHandler(
                galnofen.getGalnofenServices(), this);
        galnofen.getGalnofenServices().getMessageHandlerRegistry().register(productMessageHandler);
        galnofen.getGalnofenServices().getMessageHandlerRegistry().register(nonconsumableProductMessageHandler);
        galnofen.getGalnofenServices().getCallbackCenter().addCallback(productMessageHandler);
        galnofen.getGalnofenServices().getCallbackCenter().addCallback(nonconsumableProductMessageHandler);
        galnofen.getGalnofenServices()
                .getCallbackCenter()
                .addCallback(
                        this,
                        galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel(),
                        galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel());

        galnofen.getGalnofenServices().getMethodHandlerRegistry()
                .registerMethodHandler(new RequestPurchaseMethodHandler(this, galnofen.getGalnofenServices()));

        // callbackCenter is assigned here, so any method that reads the field depends on boot
        // having reached this line.
        callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();

        postPurchaseProcessor = new PostPurchaseProcessor(this, galnofen.getGalnofenServices());
        callbackCenter.addCallback(this, callbackCenter.getChannelManager().getSystemChannel(), callbackCenter
                .getChannelManager().getDefaultChannel());
        callbackCenter.addCallback(postPurchaseProcessor, callbackCenter.getChannelManager().getSystemChannel(),
                callbackCenter.getChannelManager().getDefaultChannel());
        callbackCenter.addCallback(virtualStoreSubscriptionCheckProxy, callbackCenter.getChannelManager()
                .getSystemChannel());

        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new IapBeginTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new IapEndTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new IapAckEndTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new IapReportRestoreApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new CheckSubscriptionsApiHandler(this, galnofen.getGalnofenServices()
                        .getCallbackCenter()));
        this.postPurchaseProcessor.resume();
    }

    /**
     * Checks run in order: Galnofen readiness, online state, a registered
     * SubscriptionStatusCallback, then plugin resolution. Any failure, including one thrown by the
     * plugin, goes to onSubscriptionCheckFail instead of propagating. A completed check is handled
     * by VirtualStoreSubscriptionProxy, the SubscriptionCallback registered in boot.
     */
    public void checkSubscriptions() throws ModuleNotFoundException {
        try {
            if (!Galnofen.isReady()) {
                throw new GalnofenException("Galnofen is not ready");
            }
            if (!galnofen.isOnline()) {
                throw new VirtualStoreException("It is not online");
            }
            if (!callbackCenter.hasCallback(SubscriptionStatusCallback.class)) {
                throw new GalnofenException("SubscriptionStatusCallback is not set");
            }
            IapPlugin iapPlugin = getIapPlugin();
            if (iapPlugin == null) {
                throw new GalnofenException("load iapPlugin failed");
            }
            iapPlugin.updateProductDetails();
            // Product details are refreshed before the check so the plugin works from current
            // store data.
            iapPlugin.checkSubscriptions();
        } catch (Exception e) {
            SubscriptionStatusCallback cb = callbackCenter.getCallback(SubscriptionStatusCallback.class);
            cb.onSubscriptionCheckFail(new VirtualStoreException(e));
        }
    }

    /**
     * Any plugin or store-resolution error is rethrown wrapped as a GalnofenException.
     */
    public void comfirmIapPurchase(IapTransaction iapTransaction) throws GalnofenException {
        try {
            // The plugin is resolved from the transaction, which writes the resolved store name
            // back into it before the plugin confirms.
            getIapPlugin(iapTransaction).confirmPurchase(iapTransaction);
        } catch (Exception e) {
            throw new GalnofenException(e);
        }
    }

    /**
     * With exactly one IapPlugin, the name comes from that plugin's name. Otherwise, with zero or
     * several plugins, the value is read from the API session at app.appStore. Any exception is
     * logged and null is returned, so callers must handle null.
     */
    public String getAppStoreNameFromEnvarsAndHeader() {
        String appStore = null;
        try {
            List<IapPlugin> iapPlugins = galnofen.getPluginManager().getPlugins(IapPlugin.class);
            if (iapPlugins.size() == 1) {
                // plugin names are the app store name followed by "iap"
                IapPlugin iapPlugin = iapPlugins.get(0);
                // Takes the text before the first "iap". A plugin named "storeiap" gives "store",
                // the inverse of the name built in getIapPlugin(String).
                appStore = iapPlugin.getName().split("iap")[0];
            } else {
                appStore = JsonHelper
                        .traverse(
                                galnofen.getGalnofenServices().getApiManager().getApiSessionManager().getApiSession()
                                        .getSession(), "app", "appStore").asString();
            }
        } catch (Exception e) {
            log.d(e);
        }
        return appStore;
    }

    /**
     * Rejects a null or "" store name. The plugin lookup can still return null, which
     * checkSubscriptions and restore test for.
     */
    public IapPlugin getIapPlugin() throws VirtualStoreException {
        String appStore = getAppStoreNameFromEnvarsAndHeader();
        if (appStore == null || appStore.equals("")) {
            throw new VirtualStoreException("no valid appStore");
        }
        return getIapPlugin(appStore);
    }

    public IapPlugin getIapPlugin(String appStore) throws VirtualStoreException {
        IapPlugin iapPlugin;
        try {
            // The plugin name is the store name plus "iap". The cast assumes the plugin registered
            // under that name implements IapPlugin.
            iapPlugin = (IapPlugin) galnofen.getPluginManager().getPlugin(appStore + "iap");
        } catch (GalnofenException e) {
            throw new VirtualStoreException(e);
        }
        return iapPlugin;
    }

    /**
     * Writes the resolved store back into the transaction, so later steps and the saved record use
     * the same store. A missing store sets MISSING_APPSTORE on the transaction before throwing.
     */
    public IapPlugin getIapPlugin(IapTransaction iapTransaction) throws VirtualStoreException {
        String appStore = getAppStoreName(iapTransaction);
        if (appStore == null || appStore.equals("")) {
            iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_APPSTORE);
            throw new VirtualStoreException("no valid appStore");
        }
        iapTransaction.setAppStore(appStore);
        return getIapPlugin(appStore);
    }

    /**
     * Rebuilds IapPurchase wrappers for the stored transactions of one store, each with a new
     * listener and no Activity. They are not added to iapPuchaseRequests, so API failures for them
     * return early in the ack and end handlers.
     */
    public List<IapPurchase> getIapPurchases(String appStore) {
        List<IapPurchase> purchases = new ArrayList<IapPurchase>();
        List<IapTransaction> iapTransactions = getIapStore().getTransactions(appStore);
        for (IapTransaction iapTransaction : iapTransactions) {
            purchases.add(new IapPurchase(iapTransaction, new IapPurchaseListener(), this, null));
        }

        return purchases;
    }

    /**
     * The store wrapper is created on first use, so it must not be called before boot has set
     * galnofen.
     */
    public IapStore getIapStore() {
        if (iapStore == null) {
            iapStore = new IapStore(galnofen.getGalnofenServices().getStore());
        }
        return iapStore;
    }

    /**
     * Returns the catalogue package with store info attached by the store's plugin. A null or
     * empty appStore returns the package without refreshing that info. A missing package is logged
     * and null is returned. The returned package is changed in place by setAppStoreInfo.
     */
    public ProductPackage getPackage(String appStore, String packageId) throws GalnofenException {
        ProductPackage pp = getProductPackage(packageId);
        if (pp != null) {
            if (appStore != null && appStore.length() > 0) {
                pp.setAppStoreInfo(getIapPlugin(appStore).getAppStoreInfo(packageId));
            }
        } else {
            log.d("Package " + packageId + " does not exist.");
        }
        return pp;
    }

    public Product getProduct(String productId) throws GalnofenException {
        return getPlugin().getProduct(productId);
    }

    public ProductPackage getProductPackage(String packageId) throws GalnofenException {
        return getPlugin().getProductBundle(packageId);
    }

    /**
     * Ids pass straight through to the catalogue plugin. What an empty list returns is up to that
     * plugin.
     */
    public ArrayList<ProductPackage> getProductPackages(String... packageIds) throws GalnofenException {
        return getPlugin().queryProductPackages(packageIds);
    }

    public ArrayList<Product> getProducts(String... productIds) throws GalnofenException {
        return getPlugin().queryProducts(productIds);
    }

    /**
     * Lazy creation shared by onCallbackAdd and every outcome runnable, so the catalogue snapshot
     * is taken at most once.
     */
    public VirtualStoreProductPurchaseStatusCallbackProxy getVirtualStoreProductPurchaseStatusCallbackProxy() {
        if (virtualStoreProductPurchaseStatusCallbackProxy == null) {
            virtualStoreProductPurchaseStatusCallbackProxy = new VirtualStoreProductPurchaseStatusCallbackProxy();
        }
        return virtualStoreProductPurchaseStatusCallbackProxy;
    }

    /**
     * UNDEFINED counts as not ready, as does MODULE_NOT_READY.
     */
    public boolean isPurchaseReady() {
        return iapModuleStates == IapModuleStates.MODULE_READY;
    }

    /**
     * Reports only network and server-side failures. The first exception whose underlying cause is
     * an IOException is reported with its class name, and the method returns. Otherwise a response
     * status from 500 to 599 is reported, for example 502 as "HTTP 502". Anything else, such as a
     * 404 or no response, is not reported.
     */
    public void logIapServerError(Api api, List<GalnofenException> exceptions, String packageId, String transactionId) {
        TrackIapInfo iapInfo = new TrackIapInfo();
        iapInfo.setPackageId(packageId);
        iapInfo.setTransactionId(transactionId);

        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("sku", packageId);
        eventParams.put("txId", transactionId);

        for (GalnofenException exception : exceptions) {
            Throwable t = exception;
            // Wrapped exceptions are unwrapped first, so a GalnofenException carrying an
            // IOException still counts as a network error.
            if (exception.hasEncapsulatedException()) {
                t = exception.getEncapsulatedException();
            }

            if (t instanceof IOException) {
                eventParams.put("error", t.getClass().getName());
                logEvent("galnofen:iap:purchaseFailed", eventParams);
                getAppEventIapInfoCallback().onPurchaseEventFail(iapInfo, eventParams);
                return;
            }
        }

        if (api != null && api.getApiResponse() != null) {
            int statusCode = api.getApiResponse().getStatusCode();
            boolean isServerError = statusCode >= 500 && statusCode < 600;
            if (isServerError) {
                eventParams.put("error", "HTTP " + Integer.toString(statusCode));
                logEvent("galnofen:iap:purchaseFailed", eventParams);
                getAppEventIapInfoCallback().onPurchaseEventFail(iapInfo, eventParams);
                return;
            }

        }

    }

    /**
     * Adding a purchase status or store callback forces the proxy to be created, along with its
     * catalogue query. A lifecycle callback gets the current state immediately, so a late
     * registrant does not wait for the next transition. UNDEFINED is announced as not ready.
     */
    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        if (callback instanceof ProductPurchaseStatusCallback || callback instanceof VirtualStoreCallback) {
            getVirtualStoreProductPurchaseStatusCallbackProxy();
        }
        if (callback instanceof VirtualStoreModuleLifeCycleCallback) {
            if (isPurchaseReady()) {
                ((VirtualStoreModuleLifeCycleCallback) callback).onVirtualStoreReady();
            } else {
                ((VirtualStoreModuleLifeCycleCallback) callback).onVirtualStoreNotReady();
            }
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {

    }

    @Override
    public void onIapAckTxFail(Api api, ApiPayload payload) {
        String iapPurchaseId = payload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = iapPurchaseId == null ? null : iapPuchaseRequests.get(iapPurchaseId);
        // Without a pending request, e.g. for a transaction resumed from the store, the
        // PostPurchaseProcessor reports the failure from the stored transaction alone.
        if (iapPurchase == null) {
            return;
        }

        // Each API exception produces its own failure report, so two exceptions call purchaseFail
        // twice. The rebuilt transaction carries only the sku and an empty store, so tracking info
        // gets no store details.
        for (GalnofenException exception : api.getExceptions()) {
            purchaseFail(
                    new VirtualStoreException(exception),
                    new IapTransaction("", iapPurchase.getIapTransaction().getAppSku(), "",
                            IapTransaction.TransactionState.Failed, "", "", null, null));
        }
    }

    @Override
    public void onIapAckTxSuccess(Api api, ApiPayload payload) {

    }

    /**
     * Looks up the purchase by the id echoed in the request params. The API's exceptions are only
     * logged. A single generic connection failure is then reported, whatever the number of
     * exceptions. An unknown id only logs a warning.
     */
    @Override
    public void onIapBeginFail(Api api, ApiPayload payload) {

        String iapPurchaseId = payload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = iapPuchaseRequests.get(iapPurchaseId);
        if (iapPurchase != null) {
            for (GalnofenException exception : api.getExceptions()) {
                log.d(exception);
            }

            if (api != null && iapPurchase != null && iapPurchase.getIapTransaction() != null) {
                purchaseFail(
                        new VirtualStoreException("failed to connect to galnofen server to init transaction"),
                        new IapTransaction("", iapPurchase.getIapTransaction().getAppSku(), "",
                                IapTransaction.TransactionState.Failed, "", "", null, null));
            }
        } else {
            log.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
        }
    }

    /**
     * The API params supply txId, appStore, appStoreSku and appSku. The placeholder transaction
     * created by purchase is replaced with one built from them. It is persisted before checkout,
     * so a record exists before the plugin starts the purchase.
     */
    @Override
    public void onIapBeginTxSuccess(Api api, ApiPayload payload) {
        String iapPurchaseId = payload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = iapPuchaseRequests.get(iapPurchaseId);
        if (iapPurchase != null) {
            try {
                JSONObject params = payload.getApiParams().getParams();
                // optString with a null fallback gives null for a missing key, so absent fields
                // reach the transaction as null.
                String transactionId = params.optString("txId", null);
                String appStore = params.optString("appStore", null);
                String appStoreSku = params.optString("appStoreSku", null);
                String appSku = params.optString("appSku", null);

                IapTransaction iapTransaction = new IapTransaction(transactionId, appSku, appStoreSku,
                        IapTransaction.TransactionState.Init, appStore, "", IapTransaction.SDK_ERROR.NO_ERROR, null);
                iapPurchase.setIapTransaction(iapTransaction);
                saveIapTransaction(iapTransaction);

                checkoutIapPlugin(iapPurchase);
            } catch (VirtualStoreException e) {
                log.d(e);
                // Any checkout failure is recorded as MISSING_PLUGIN, replacing a MISSING_APPSTORE
                // set during resolution. The failure then goes through the listener, so it is
                // saved as PendingFail and processed like a plugin failure.
                iapPurchase.getIapTransaction().setSdkError(IapTransaction.SDK_ERROR.MISSING_PLUGIN);
                iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, e);
            }
        } else {
            log.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
        }
    }

    @Override
    public void onIapEndTxFail(Api api, ApiPayload payload) {
        String iapPurchaseId = payload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = iapPurchaseId == null ? null : iapPuchaseRequests.get(iapPurchaseId);
        // Without a pending request, e.g. for a transaction resumed from the store, the
        // PostPurchaseProcessor reports the failure from the stored transaction alone.
        if (iapPurchase == null) {
            return;
        }

        for (GalnofenException exception : api.getExceptions()) {
            purchaseFail(
                    new VirtualStoreException(exception),
                    new IapTransaction("", iapPurchase.getIapTransaction().getAppSku(), "",
                            IapTransaction.TransactionState.Failed, "", "", null, null));
        }
    }

    @Override
    public void onIapEndTxSuccess(Api api, ApiPayload payload) {
        try {
            // The same response is handed to the "readMessages" handler, so any messages in the
            // reply are processed. A failure to get or run that handler is only logged.
            galnofen.getGalnofenServices().getApiHandlerRegistry().getApiHandler("readMessages")
                    .handleResponse(api, payload);
        } catch (ApiException e) {
            log.d(e);
        }
    }

    @Override
    public void onIapReportRestoreFail(Api api, ApiPayload payload) {
        // The API's own exceptions are not passed on: the app receives a fixed "iapReportRestore
        // api failed" error.
        restoreFail(new GalnofenException("iapReportRestore api failed"));
    }

    @Override
    public void onIapReportRestoreSuccess(Api api, ApiPayload payload) {
        try {
            // Messages in the reply are processed first, through the same "readMessages" handler
            // as onIapEndTxSuccess.
            galnofen.getGalnofenServices().getApiHandlerRegistry().getApiHandler("readMessages")
                    .handleResponse(api, payload);
        } catch (ApiException e) {
            log.d(e);
        }
        final List<String> appSkus = new ArrayList<String>();

        // Entries that are not objects or lack an appSku are skipped. optJSONObject returns null
        // for a non-object, and the resulting exception is caught and logged per entry.
        JSONArray jsonArray = payload.getApiParams().getParamTraverse("restoreResponses").asJSONArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String appSku = jsonObject.optString("appSku", null);
                if (appSku != null) {
                    appSkus.add(appSku);
                }
            } catch (Exception e) {
                log.d(e);
            }
        }

        // The app callback is posted to the services handler. The tracking callback below runs on
        // the current thread with the sku list as text, such as "[a, b]".
        galnofen.getGalnofenServices().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getVirtualStoreProductPurchaseStatusCallbackProxy().onProductRestoreComplete(appSkus);
                } catch (Exception e) {
                    log.e(e);
                }
            }
        });

        getAppEventIapInfoCallback().onRestoreEventComplete(new HashMap<String, String>() {
            {
                put("skus", appSkus.toString());
            }
        });
    }

    @Override
    public void onPluginManagerUpdated() {
        updatePurchaseState();
    }

    /**
     * Buys the first package whose id matches exactly, through VirtualStore.purchase. If no
     * package matches, nothing happens and no callback fires.
     */
    public void purchase(String packageId, Activity activity) throws GalnofenException {
        ArrayList<ProductPackage> packages = getProductPackages(packageId);
        for (ProductPackage pkg : packages) {
            if (pkg.getPackageId().equals(packageId)) {
                VirtualStore.purchase(pkg, activity);
                break;
            }
        }
    }

    /**
     * The request event and tracking call happen before any check, so rejected attempts are still
     * recorded. After the checks, the purchase gets a placeholder transaction with an empty txId
     * and store sku and the environment's store name. Any exception is reported as a failure with
     * a transaction carrying only the sku.
     */
    public void purchase(ProductPackage bundle, Activity activity) throws GalnofenException {
        try {
            logEvent("galnofen:iap:purchaseRequested", new HashMap<String, String>() {
                {
                    put("packageId", bundle.getPackageId());
                }
            });
            TrackIapInfo iapInfo = new TrackIapInfo();
            iapInfo.setPackageId(bundle.getPackageId());
            getAppEventIapInfoCallback().onPurchaseEventRequest(iapInfo);

            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Galnofen is not ready");
            }
            if (!galnofen.isOnline()) {
                throw new VirtualStoreException("It is not online");
            }
            if (!callbackCenter.hasCallback(ProductPurchaseStatusCallback.class)) {
                throw new VirtualStoreException("ProductPurchaseStatusCallback is not set");
            }

            IapPurchase iapPurchase = new IapPurchase(new IapTransaction("", bundle.getPackageId(), "",
                    IapTransaction.TransactionState.Init, getAppStoreNameFromEnvarsAndHeader(), "",
                    IapTransaction.SDK_ERROR.NO_ERROR, null),
                    new IapPurchaseListener(), this, activity);

            // Must precede the API call: the iapBeginTx result handlers find the purchase by this
            // id.
            iapPuchaseRequests.put(iapPurchase.getIapPurchaseId(), iapPurchase);

            JSONObject jsonObject = new JSONObject()
                    .put("appSku", bundle.getPackageId())
                    .put("iapPurchaseId", iapPurchase.getIapPurchaseId());
            galnofen.getGalnofenServices().getApiManager().execute("iapBeginTx", jsonObject);
        } catch (Exception e) {
            purchaseFail(
                    new VirtualStoreException(e),
                    new IapTransaction("", bundle.getPackageId(), "", IapTransaction.TransactionState.Failed, "", "",
                            null, null));
        }
    }

    /**
     * The app callback is posted to the services handler. The event log and tracking run on the
     * caller's thread. getAppEventIapInfo performs a package lookup of its own.
     */
    public void purchaseCancel(final IapTransaction iapTransaction) {
        final String appSku = iapTransaction.getAppSku();
        log.d("iapCanceled sku:%s", appSku);

        galnofen.getGalnofenServices().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getVirtualStoreProductPurchaseStatusCallbackProxy().onProductPurchaseCancel(iapTransaction);
                } catch (Exception e) {
                    log.e(e);
                }
            }
        });

        logEvent("galnofen:iap:purchaseCanceled", new HashMap<String, String>() {
            {
                put("packageId", appSku);
            }
        });

        final TrackIapInfo iapInfo = getAppEventIapInfo(iapTransaction);
        getAppEventIapInfoCallback().onPurchaseEventCancel(iapInfo);
    }

    /**
     * Follows the same threading as purchaseCancel. The exception's toString is sent both as the
     * logged reason and as the tracking reason.
     */
    public void purchaseFail(final VirtualStoreException e, final IapTransaction iapTransaction) {
        final String appSku = iapTransaction.getAppSku();
        log.d("iapFailed sku:%s exception:%s", appSku, e);

        galnofen.getGalnofenServices().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getVirtualStoreProductPurchaseStatusCallbackProxy().onProductPurchaseFail(iapTransaction, e);
                } catch (Exception ex) {
                    log.e(ex);
                }
            }
        });

        logEvent("galnofen:iap:purchaseFailed", new HashMap<String, String>() {
            {
                put("packageId", appSku);
                put("reason", e.toString());
            }
        });

        final TrackIapInfo iapInfo = getAppEventIapInfo(iapTransaction);
        getAppEventIapInfoCallback().onPurchaseEventFail(iapInfo, new HashMap<String, String>() {
            {
                put("packageId", appSku);
                put("reason", e.toString());
            }
        });
    }

    /**
     * Follows the same pattern as purchaseCancel, and also records the transaction id in the
     * completed event.
     */
    public void purchaseSuccess(final IapTransaction iapTransaction) {
        final String appSku = iapTransaction.getAppSku();
        final String transactionId = iapTransaction.getTransactionId();
        log.d("iapSuccess sku:%s", appSku);

        galnofen.getGalnofenServices().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    getVirtualStoreProductPurchaseStatusCallbackProxy().onProductPurchaseComplete(iapTransaction);
                } catch (Exception e) {
                    log.e(e);
                }
            }
        });

        logEvent("galnofen:iap:purchaseCompleted", new HashMap<String, String>() {
            {
                put("packageId", appSku);
                put("txId", transactionId);
            }
        });

        final TrackIapInfo iapInfo = getAppEventIapInfo(iapTransaction);
        getAppEventIapInfoCallback().onPurchaseEventComplete(iapInfo);
    }

    /**
     * Runs on the services thread pool. The proxy is created with the catalogue packages, which
     * registers it, before updateProductDetails is called, so the update event it waits for cannot
     * arrive before it listens. An exception anywhere here goes straight to the app's
     * VirtualStoreCallback.
     */
    public void queryProductPackages(final String... packageIds) {
        galnofen.getGalnofenServices().getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new VirtualStoreQueryCallbackProxy(getProductPackages(packageIds));
                    String appStore = getAppStoreNameFromEnvarsAndHeader();
                    // The store name is passed straight to getIapPlugin(String), bypassing the
                    // empty-name check in getIapPlugin().
                    IapPlugin iapPlugin = getIapPlugin(appStore);
                    iapPlugin.updateProductDetails();
                } catch (Exception e) {
                    log.d(e);
                    getVirtualStoreCallback().onProductPackagesQueryFail(new VirtualStoreException(e));
                }
            }
        });
    }

    /**
     * Unlike queryProductPackages, this runs synchronously on the caller's thread and attaches no
     * store info.
     */
    public void queryProducts(String... productIds) {
        try {
            getVirtualStoreCallback().onProductsQueryComplete(getProducts(productIds));
        } catch (Exception e) {
            log.d(e);
            getVirtualStoreCallback().onProductsQueryFail(new VirtualStoreException(e));
        }
    }

    /**
     * Logs and tracks the request, then checks readiness, online state, the purchase status
     * callback and the plugin. It hands the plugin an IapRestore whose listener calls back into
     * this module. Any exception goes to restoreFail. Its behavior matches restorePurchases; only
     * the declared ModuleNotFoundException differs.
     */
    public void restore() throws ModuleNotFoundException {
        try {
            logEvent("galnofen:iap:restoreRequested", new HashMap<String, String>());
            getAppEventIapInfoCallback().onRestoreEventRequest();

            if (!Galnofen.isReady()) {
                throw new GalnofenException("Galnofen is not ready");
            }
            if (!galnofen.isOnline()) {
                throw new VirtualStoreException("It is not online");
            }

            if (!callbackCenter.hasCallback(ProductPurchaseStatusCallback.class)) {
                throw new GalnofenException("ProductPurchaseStatusCallback is not set");
            }
            IapPlugin iapPlugin = getIapPlugin();
            if (iapPlugin == null) {
                throw new GalnofenException("load iapPlugin failed");
            }
            iapPlugin.restorePurchase(new IapRestore(new IapRestoreListener(callbackCenter, galnofen.getGalnofenServices(),
                    this), this, null));
        } catch (Exception e) {
            restoreFail(new GalnofenException(e));
        }
    }

    /**
     * Has the same steps and failure routing as restore. The plugin's result arrives through
     * IapRestoreListener.
     */
    public void restorePurchases() {
        try {
            logEvent("galnofen:iap:restoreRequested", new HashMap<String, String>());
            getAppEventIapInfoCallback().onRestoreEventRequest();

            if (!Galnofen.isReady()) {
                throw new GalnofenException("Galnofen is not ready");
            }
            if (!galnofen.isOnline()) {
                throw new VirtualStoreException("It is not online");
            }
            if (!callbackCenter.hasCallback(ProductPurchaseStatusCallback.class)) {
                throw new GalnofenException("ProductPurchaseStatusCallback is not set");
            }
            IapPlugin iapPlugin = getIapPlugin();
            if (iapPlugin == null) {
                throw new GalnofenException("load iapPlugin failed");
            }
            iapPlugin.restorePurchase(new IapRestore(new IapRestoreListener(callbackCenter, galnofen.getGalnofenServices(),
                    this), this, null));
        } catch (Exception e) {
            restoreFail(new GalnofenException(e));
        }
    }

    public void saveIapTransaction(IapTransaction iapTransaction) {
        // Persists before logging, so the record is stored even if building the log text fails.
        getIapStore().save(iapTransaction);
        log.i(iapTransaction.toString());
    }
}
