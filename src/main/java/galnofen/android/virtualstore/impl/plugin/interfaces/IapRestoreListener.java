/*
 * Callback contract reporting whether a restore request succeeded or failed.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.virtualstore.impl.data.IapRestore;

public interface IapRestoreListener {
	void onIapRestoreSuccess(IapRestore iap);
	void onIapRestoreFailed(IapRestore iap);
}
