/*
 * A helper that closes any Closeable in one call.
 */
package galnofen.android.util;

import java.io.Closeable;
import java.io.IOException;

public class Stream {
	/**
	 * Closes quietly: a null stream is skipped and a failure to close is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				// Only IOException is swallowed; an unchecked exception from close still
				// propagates.
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
