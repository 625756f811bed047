package galnofen.android.util;

import galnofen.android.GalnofenException;

public class KeyValidation {

	/**
	 * Attribute key cannot have 'galnofen:' as prefix.
	 * 
	 * @throws GalnofenException
	 */
	public static String validateReservedNamespace(String key) throws GalnofenException {
		// Returns the trimmed key, and null stays null. The check runs after trimming, so "
		// galnofen:x" is rejected, and it is case-sensitive, so "Galnofen:x" passes.
		String validatedKey = null;
		if (key != null) {
			validatedKey = key.trim();
			if (validatedKey.startsWith("galnofen:")) {
				throw new GalnofenException("prefix 'galnofen:' is reserved");
			}
		}
		return validatedKey;
	}
}
