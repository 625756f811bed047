/*
 * Holds one purchase in progress: its transaction, the listener to notify, the module, and the
 * Activity it was started from. Each instance gets its own id from
 * UUIDGenerator.generateSecureUUID when it is built. The transaction can be replaced later through
 * setIapTransaction, while the id, listener, module and activity stay fixed.
 */
package galnofen.android.virtualstore.impl.data;

import android.app.Activity;

import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.UUIDGenerator;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPurchaseListener;

public class IapPurchase {
    final private VirtualStoreModule manager;
    private IapTransaction iapTransaction;
    private IapPurchaseListener iapPurchaseListener;

    private Activity activity;
    /**
     * Set once in the constructor and never reassigned, so it identifies this purchase object for
     * its whole life.
     */
    private String iapPurchaseId;

    public IapPurchase(IapTransaction iapTransaction, IapPurchaseListener iapPurchaseListener,
            VirtualStoreModule manager, Activity activity) {
        super();
        this.iapTransaction = iapTransaction;
        this.iapPurchaseListener = iapPurchaseListener;
        this.manager = manager;
        this.activity = activity;
        this.iapPurchaseId = UUIDGenerator.generateSecureUUID();
    }

    public Activity getActivity() {
        return activity;
    }

    public String getIapPurchaseId() {
        return this.iapPurchaseId;
    }

    public IapPurchaseListener getIapPurchaseListener() {
        return this.iapPurchaseListener;
    }

    public IapTransaction getIapTransaction() {
        return this.iapTransaction;
    }

    public VirtualStoreModule getManager() {
        return this.manager;
    }

    /**
     * Only the transaction can be swapped; the other fields have no setters.
     */
    public void setIapTransaction(IapTransaction iapTransaction) {
        this.iapTransaction = iapTransaction;
    }

}
