/*
 * Handles the "getDownloadFiles" API response by reconciling each listed file (url, fileName,
 * optional checksum and cargo) against the DownloadManager. Unknown files start downloading, stale
 * ones are cancelled and downloaded again, paused ones resume, and cancelled ones restart. File
 * names that resolve outside the download directory are skipped, as are entries without a url or
 * fileName.
 */
package galnofen.android.downloadManager.api;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.downloadManager.DownloadEntry;
import galnofen.android.downloadManager.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDownloadFilesApiHandler extends BaseApiHandler implements ApiHandler {

	private final Context context;

	private final DownloadManager downloadManager;

	public GetDownloadFilesApiHandler(Context context, Handler handler, DownloadManager downloadManager) {
		this.context = context;
		this.downloadManager = downloadManager;
	}

	@Override
	public String getApiMethod() {
		return "getDownloadFiles";
	}

	/**
	 * Compares canonical paths against the directory prefix with a trailing separator. For
	 * example, "../a" escapes and returns false. An IOException also returns false.
	 */
	private boolean isInDownloadDirectory(String fileName) {
		try {
			String base = DownloadManager.getFile(null, context).getCanonicalPath();
			String path = DownloadManager.getFile(fileName, context).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			logger.d(e);
			return false;
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload payload) {
	}

	@Override
	public void handleResponse(Api api, ApiPayload payload) {
		if (payload == null || payload.getApiParams() == null) {
			return;
		}

		JSONArray files = payload.getApiParams().getParamTraverse("files").asJSONArray(new JSONArray());
		for (int i = 0; i < files.length(); i++) {
			JSONObject json = files.optJSONObject(i);
			String url = json.optString("url", null);
			String fileName = json.optString("fileName", null);
			JSONObject cargo = json.optJSONObject("cargo");
			String checksum = json.optString("checksum", null);
			// Entries missing url or fileName, or pointing outside the download directory, are
			// skipped silently.
			if (url == null || fileName == null || !isInDownloadDirectory(fileName)) {
				continue;
			}
			logger.d("start download name: %s, url: %s ", fileName, url);

			try {
				// Only the first match from the query is examined. An empty result means no entry
				// is known yet, so a fresh download starts.
				List<DownloadEntry> query = this.downloadManager.query(fileName);
				if (query.isEmpty()) {
					this.downloadManager.download(fileName, url, checksum, cargo);
					continue;
				}
				DownloadEntry entry = query.get(0);
				switch (entry.getStatus()) {
				case DOWNLOADED:
					// The && binds tighter than ||, so the checksum is compared only when the
					// payload sends one. The entry is replaced when it has expired, when the given
					// checksum differs, or when the url changed. Otherwise the cached file is
					// kept.
					if (entry.isExpired() || checksum != null && !checksum.equals(entry.getChecksum()) || !entry.getUrl().equals(url)) {
						this.downloadManager.cancel(fileName);
						this.downloadManager.download(fileName, url, checksum, cargo);
					} else {
						logger.d("filename is already cached: %s, url: %s ", fileName, url);
					}
					break;
				case CANCELED:
					this.downloadManager.download(fileName, url, checksum, cargo);
					break;
				case PAUSED:
					if (entry.isExpired() || checksum != null && !checksum.equals(entry.getChecksum()) || !entry.getUrl().equals(url)) {
						this.downloadManager.cancel(fileName);
						this.downloadManager.download(fileName, url, checksum, cargo);
					} else {
						this.downloadManager.resume(fileName);
					}
					break;
				// Other statuses, for example a download still in progress, are left untouched.
				default:
					break;
				}
			} catch (Exception e) {
				logger.d(e);
			}
		}

	}
}
