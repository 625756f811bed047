/*
 * Callback for a DownloadEntry's lifecycle: start, progress updates as an int, cancel, pause,
 * failure with the causing exception, and completion.
 */
package galnofen.android.downloadManager.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.downloadManager.DownloadEntry;

public interface DownloadManagerCallback extends GalnofenCallback {
	
	public void onDownloadStart(DownloadEntry entry);

	public void onDownloadProgressChange(DownloadEntry entry, int progress);

	public void onDownloadCancel(DownloadEntry entry);

	public void onDownloadPause(DownloadEntry entry);

	public void onDownloadFail(DownloadEntry entry, Exception ex);

	public void onDownloadComplete(DownloadEntry entry);

}
