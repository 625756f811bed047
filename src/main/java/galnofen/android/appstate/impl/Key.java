/*
 * Serves as the map key for app state rows. equals and hashCode both treat a null part as equal
 * only to null, so the two always agree.
 */
package galnofen.android.appstate.impl;

/**
 * One app state entry's address: its owner and its name. Equal owners and names make equal keys.
 */
public class Key {

	private final String owner;
	private final String key;

	public Key(String owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	public String getOwner() {
		return owner;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Key)) {
			return false;
		}
		Key other = (Key) o;
		return (owner == null ? other.owner == null : owner.equals(other.owner))
				&& (key == null ? other.key == null : key.equals(other.key));
	}

	@Override
	public int hashCode() {
		// Combines the parts as 31*owner + key, so ("a","b") and ("b","a") usually hash
		// differently. A null part counts as 0, so (null, null) hashes to 0.
		return 31 * (owner == null ? 0 : owner.hashCode()) + (key == null ? 0 : key.hashCode());
	}
}
