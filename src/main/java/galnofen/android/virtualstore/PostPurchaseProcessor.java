package galnofen.android.virtualstore;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.api.IapApiHelper;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.data.IapTransaction.TransactionState;

public class PostPurchaseProcessor implements CallbackChangeCallback, IapApiCallback {
	/**
	 * Each pending state takes two steps to reach Complete, e.g. PendingVerify goes to Verified,
	 * then PendingSuccessCallback, then Complete, and PendingCancel goes to Canceled, then
	 * Complete. Complete and unlisted states such as Init or Checkout map to nothing, so
	 * goToNextState only drops them from the lists.
	 */
	private static final HashMap<TransactionState, TransactionState> stateRoutes = 
		new HashMap<TransactionState, IapTransaction.TransactionState>() {{
			put(TransactionState.PendingCancel, TransactionState.Canceled);
			put(TransactionState.PendingFail, TransactionState.Failed);
			put(TransactionState.PendingVerify, TransactionState.Verified);
			put(TransactionState.Verified, TransactionState.PendingSuccessCallback);
			put(TransactionState.Canceled, TransactionState.Complete);
			put(TransactionState.Failed, TransactionState.Complete);
			put(TransactionState.PendingSuccessCallback, TransactionState.Complete);
		}};
	/**
	 * Index used to match API responses by "txId"; only transactions with a non-empty id are put
	 * here.
	 */
	private ConcurrentHashMap<String, IapTransaction> iapTransactions = new ConcurrentHashMap<String, IapTransaction>();	
	/**
	 * Every transaction handed to add; run iterates a copy-on-write snapshot, so removals during a
	 * pass do not disturb the loop.
	 */
	private CopyOnWriteArrayList<IapTransaction> todoList = new CopyOnWriteArrayList<IapTransaction>();
	private CopyOnWriteArrayList<IapTransaction> runningList = new CopyOnWriteArrayList<IapTransaction>();
	private Logger logger = new Logger(PostPurchaseProcessor.class);
	private VirtualStoreModule virtualStoreModule;
	private GalnofenServices galnofenServices;
	
	public PostPurchaseProcessor(VirtualStoreModule virtualStoreModule, GalnofenServices galnofenServices) {
		this.virtualStoreModule = virtualStoreModule;
		this.galnofenServices = galnofenServices;
	}

	private void addAll(List<IapTransaction> transactions) {
		for (IapTransaction transaction : transactions) {
			add(transaction);
		}
	}
	
	private IapTransaction getTransactionWithApiPayload(ApiPayload payload) {
		String txId = payload.getApiParams().getParamAsString("txId");
		return txId != null ? this.iapTransactions.get(txId) : null ;
	}

	private void goToNextState(IapTransaction iapTransaction) {
		goToNextState(iapTransaction , null);
	}
	
	/**
	 * An explicit state overrides the route. With no route the transaction is only removed from
	 * the lists, and its stored record stays. Otherwise the new state is saved and the transaction
	 * is released from runningList before run, e.g. an end success on PendingVerify saves
	 * Verified, and run then sends "iapAckEndTx".
	 */
	private void goToNextState(IapTransaction iapTransaction , TransactionState transactionState) {
		if (transactionState == null) {
			IapTransaction.TransactionState newState = this.stateRoutes.get(iapTransaction.getTransactionState());
			transactionState = newState;
		}
		if (transactionState == null) {
			this.remove(iapTransaction, false);
		}
		else {
			iapTransaction.setTransactionState(transactionState);
			this.virtualStoreModule.getIapStore().save(iapTransaction);
			this.runningList.remove(iapTransaction);
			run();
		}
	}

	/**
	 * Each API exception is logged and reported as a purchase failure. On a retryable payload, the
	 * transaction only leaves the in-memory lists and stays in the store for a later
	 * loadTransactions. Otherwise a failed verification is reported again, using the bad-receipt
	 * type when the error subtype is "BAD_RECEIPT", and moves to Failed; any other state has its
	 * stored record deleted.
	 */
	private void handleShouldRetry(Api api, ApiPayload payload) {
		IapTransaction iapTransaction = getTransactionWithApiPayload(payload);
		if (iapTransaction != null) {
			for (GalnofenException ex : api.getExceptions()) {
				logger.d(ex);
			}
			for (GalnofenException ex : api.getExceptions()) {
				this.virtualStoreModule.purchaseFail(new VirtualStoreException(ex), iapTransaction);
			}
			
			if (payload.shouldRetry()) {
				 this.remove(iapTransaction, false);
			}
			else {
				if (iapTransaction.getTransactionState() == TransactionState.PendingVerify) {
					if (payload.getApiError() != null && payload.getApiError().getSubtype() != null &&  payload.getApiError().getSubtype().equals("BAD_RECEIPT"))
						this.virtualStoreModule.purchaseFail(new VirtualStoreIapBadReceiptException("verification failed"), iapTransaction);
					else
						this.virtualStoreModule.purchaseFail(new VirtualStoreException("verification failed"), iapTransaction);
					
					this.goToNextState(iapTransaction, TransactionState.Failed);
				}
				else {
					this.remove(iapTransaction, true);
				}
			}
		}
		else {
			logger.w("[error] handle iap api response, iap record not found");
		}
	}
	
	/**
	 * Shares the lock with run; delete true also erases the record from the IAP store.
	 */
	private synchronized void  remove(IapTransaction iapTransaction, boolean delete) {
		if (todoList.contains(iapTransaction)) {
			todoList.remove(iapTransaction);
		}
		if (runningList.contains(iapTransaction)) {
			runningList.remove(iapTransaction);
		}
		if (delete) {
			this.virtualStoreModule.getIapStore().remove(iapTransaction);
		}
	}
	
	private void retry(IapTransaction iapTransaction) {
		this.runningList.remove(iapTransaction);
		run();
	}
	
	public void add(IapTransaction transaction) {
		logger.i("add transaction: " + transaction.toString());
		this.todoList.add(transaction);
		// Transactions with a null or empty id are queued but cannot be matched by an API
		// response.
		if (transaction.getTransactionId() != null && !transaction.getTransactionId().equals("")) {
			iapTransactions.put(transaction.getTransactionId(), transaction);
		}
	}
	
	public void loadTransactions() {
		List<IapTransaction> iapTransactions = this.virtualStoreModule.getIapStore().getAll();
		for(IapTransaction transaction : iapTransactions) {
			// States set here are not saved until goToNextState moves the transaction on.
			if (transaction.getTransactionState() == TransactionState.Init) {
				transaction.setTransactionState(TransactionState.PendingCancel);
			}
			// Checkout transactions from the "google" store keep their state, which has no case in
			// processIapTransaction.
			if (transaction.getTransactionState() == TransactionState.Checkout && !transaction.getAppStore().equals("google")) {
				transaction.setTransactionState(TransactionState.PendingCancel);
			}
		}
		
		this.addAll(iapTransactions);
	}
	
	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Transactions waiting in PendingSuccessCallback need a registered
		// ProductPurchaseStatusCallback, so adding one triggers a new pass.
		if (Galnofen.isReady()) {
			if (galnofenServices.getCallbackCenter().hasCallback(ProductPurchaseStatusCallback.class)) {
				run();
			}
		}
	}
	
	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
				
	}

	@Override
	public void onIapAckTxFail(Api api, ApiPayload payload) {
		handleShouldRetry(api, payload);
	}
	
	@Override
	public void onIapAckTxSuccess(Api api, ApiPayload payload) {
		// Advances Canceled, Failed or Verified to its next state after the server acknowledges
		// the transaction.
		IapTransaction iapTransaction = this.getTransactionWithApiPayload(payload);
		if (iapTransaction != null) {
			this.goToNextState(iapTransaction);
		}
		else {
			logger.w("onIapEndTxSuccess, iap record not found");
		}
	}
	
	@Override
	public void onIapBeginFail(Api api, ApiPayload payload) {
	}
	
	@Override
	public void onIapBeginTxSuccess(Api api, ApiPayload payload) {
	}
	
	@Override
	public void onIapEndTxFail(Api api, ApiPayload payload) {
		handleShouldRetry(api, payload);
	}
	
	@Override
	public void onIapEndTxSuccess(Api api, ApiPayload payload) {
		IapTransaction iapTransaction = this.getTransactionWithApiPayload(payload);
		if (iapTransaction != null) {
			this.goToNextState(iapTransaction);
		}
		else {
			logger.w("onIapEndTxSuccess, iap record not found");
		}
	}
	
	@Override
	public void onIapReportRestoreFail(Api api, ApiPayload payload) {
	}

	@Override
	public void onIapReportRestoreSuccess(Api api, ApiPayload payload) {
	}

	/**
	 * If a call here throws, the exception is only logged and the transaction stays in
	 * runningList, so later runs skip it.
	 */
	public void processIapTransaction(IapTransaction transaction) {
		logger.i(transaction.toString());
		try {
			switch(transaction.getTransactionState()) {
			case PendingCancel:
			case PendingFail:
			case PendingVerify:
				this.galnofenServices.getApiManager().execute("iapEndTx", IapApiHelper.toApiParams(transaction));
				break;
			case Canceled:
			case Failed:
			case Verified:
				this.galnofenServices.getApiManager().execute("iapAckEndTx", IapApiHelper.toApiParams(transaction));
				break;
			case PendingSuccessCallback:
				// Without a listener, the transaction is released from runningList to wait for
				// onCallbackAdd. With one, after the success and confirm calls, goToNextState
				// moves it to Complete, and the nested run then deletes it.
				if (galnofenServices.getCallbackCenter().hasCallback(ProductPurchaseStatusCallback.class)) {
					this.virtualStoreModule.purchaseSuccess(transaction);
					this.virtualStoreModule.comfirmIapPurchase(transaction);
					goToNextState(transaction, null);				
				}
				else {
					this.runningList.remove(transaction);
				}
				break;
			// Complete is terminal: the transaction leaves both lists and the store.
			case Complete:
				this.remove(transaction, true);
				break;
			}
		} catch (Exception e) {
			logger.w(e);
		}
	}
	
	/**
	 * Loads first so run sees the stored transactions.
	 */
	public void resume() {
		loadTransactions();
		run();
	}

	/**
	 * Each transaction is marked running before it is processed, so the nested run calls made from
	 * goToNextState skip it. Java's reentrant monitor lets those nested calls reenter this lock.
	 */
	public synchronized void run() {
		for (IapTransaction transaction : todoList) {
			if (!this.runningList.contains(transaction)) {
				this.runningList.add(transaction);
				this.processIapTransaction(transaction);
			}
		}
	}
	
}
