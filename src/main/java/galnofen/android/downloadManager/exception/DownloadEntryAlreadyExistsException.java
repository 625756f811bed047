/*
 * Download manager error for an entry that already exists, carrying only a message.
 */
package galnofen.android.downloadManager.exception;

public class DownloadEntryAlreadyExistsException extends DownloadManagerException {

	public DownloadEntryAlreadyExistsException(String message) {
		super(message);
	}
}
