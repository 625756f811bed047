/*
 * Holds one app-state value in encrypted text beside a dirty flag, and decrypts it on read with
 * the Encryptor it was built with.
 */
package galnofen.android.appstate.impl;

import galnofen.android.appstate.AppStateException;
import galnofen.android.core.services.Encryptor;

public class ValueHolder {

	public String value;
	public boolean dirty;

	private final Encryptor encryptor;

	public ValueHolder(String value, Encryptor encryptor, boolean dirty) {
		this.dirty = false;
		this.encryptor = encryptor;
		// When dirty is false the given plain value is encrypted; otherwise it is stored as given.
		if (!dirty)
			this.value = encryptor.encrypt(value);
		else
			this.value = value;
	}

	public ValueHolder(ValueHolder valueHolder) throws AppStateException {
		// The copy keeps the stored encrypted text and shares the encryptor; null is rejected.
		if (valueHolder == null) {
			throw new AppStateException("Cannot clone value");
		} else {
			value = valueHolder.value;
			dirty = valueHolder.dirty;
			encryptor = valueHolder.encryptor;
		}
	}

	public String getValue() {
		return encryptor.decrypt(value);
	}
}
