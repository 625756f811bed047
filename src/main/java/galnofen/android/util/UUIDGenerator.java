/*
 * Returns a random identifier string: ten SecureRandom bytes, drawn after reseeding, hashed by
 * UUID.nameUUIDFromBytes into a version 3 (MD5-based) UUID.
 */
package galnofen.android.util;

import java.security.SecureRandom;
import java.util.UUID;

public class UUIDGenerator {
	public static String generateSecureUUID(){
	    SecureRandom ng = new SecureRandom();
	    int rand = ng.nextInt();
	    Integer.toString(rand);
	    byte randSeed[] = ng.generateSeed(16);
	    ng.setSeed(randSeed);
	    byte randBytes[] = new byte[10];
	    ng.nextBytes(randBytes);
	    return UUID.nameUUIDFromBytes(randBytes).toString();
	}
}
