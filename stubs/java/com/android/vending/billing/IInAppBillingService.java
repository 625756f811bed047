// Stand-in for the Play billing service's interface (in-app billing version 3, declared by the
// service as AIDL; no registry serves it as a jar): the calls the app's IabHelper makes on the
// service it binds to. Stub is the service side; asInterface gives the service's own object when
// the binder is local, as it is for the stand-in service in stubs/host, and null otherwise (no
// cross-process proxy).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /** 0 when the app may bill items of this type ("inapp" or "subs") with this API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** For the "ITEM_ID_LIST" in skusBundle: RESPONSE_CODE and DETAILS_LIST, one JSON text a known SKU. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and BUY_INTENT, the PendingIntent of the purchase screen for this SKU. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * RESPONSE_CODE and the items owned of this type: INAPP_PURCHASE_ITEM_LIST,
     * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Consumes the owned in-app item with this purchase token; the response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * No onTransact, so calls that arrive from another process are never dispatched to these
     * methods, unlike the AIDL-generated Stub.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where the AIDL-generated asInterface
         * wraps it in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
