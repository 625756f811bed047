/*
 * Persists in-app purchase transactions as JSON strings in a key-value Store, keyed by transaction
 * id, and passes itself along with each store call. Reads rebuild transactions from JSON and skip
 * entries that cannot be read, so callers see only records that parse; getTransactions narrows
 * those to a single app store.
 */
package galnofen.android.virtualstore.impl.store;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.data.IapTransaction;

import org.json.JSONObject;

public class IapStore {

	private Store store;

	public IapStore(Store store) {
		this.store = store;
	}

	public IapTransaction get(String transactionId) {
		IapTransaction transaction = null;
		try {
			// Any failure here, such as a missing key or malformed JSON, is logged as a warning
			// and yields null.
			String json = (String) store.get(transactionId, this);
			transaction = IapTransaction.getFromJson(new JSONObject(json));
		} catch (Exception e) {
			new Logger(this.getClass()).w(e);
		}
		return transaction;
	}

	public List<IapTransaction> getAll() {
		List<IapTransaction> list = new ArrayList<IapTransaction>();
		for (String key : store.getKeys(this)) {
			IapTransaction transaction = get(key);
			if (transaction != null) {
				list.add(transaction);
			}
		}
		
		return list;
	}
	
	public List<IapTransaction> getTransactions(String inAppStore) {
		List<IapTransaction> list =	new ArrayList<IapTransaction>();
		List<IapTransaction> storedTransactions = getAll();
		// Matches on the transaction's app store name with equals, so the filter is
		// case-sensitive.
		for (IapTransaction t : storedTransactions) {
			if (t.getAppStore().equals(inAppStore)) {
				list.add(t);
			}
		}
		
		return list;
	}

	public void remove(IapTransaction transaction) {
		store.remove(transaction.getTransactionId(), this);
	}

	public void save(IapTransaction transaction) {
		store.save(transaction.getTransactionId(), transaction.toJson().toString(), this);
	}
}
