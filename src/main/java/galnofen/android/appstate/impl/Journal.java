/*
 * An immutable pair of a Key and a ValueHolder, stored as given. AppStateSQLiteOpenHelper writes
 * it into the journal or folds it into the synced state.
 */
package galnofen.android.appstate.impl;

/**
 * One change of an app state entry: the entry's key and its new value, whose null value means
 * the entry was removed.
 */
public class Journal {

	private final Key key;
	private final ValueHolder value;

	public Journal(Key key, ValueHolder value) {
		this.key = key;
		this.value = value;
	}

	public Key getKey() {
		return key;
	}

	public ValueHolder getValue() {
		return value;
	}
}
