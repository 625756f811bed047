/*
 * Download manager error for an entry that cannot be found, carrying a message.
 */
package galnofen.android.downloadManager.exception;

public class DownloadEntryNotFoundException extends DownloadManagerException {

	public DownloadEntryNotFoundException(String message) {
		super(message);
	}
}
