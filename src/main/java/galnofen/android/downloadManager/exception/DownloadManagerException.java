/*
 * Base download manager error that passes its message up to GalnofenException.
 */
package galnofen.android.downloadManager.exception;

import galnofen.android.GalnofenException;

public class DownloadManagerException extends  GalnofenException{

	public DownloadManagerException(String message) {
		super(message);
	}
}
