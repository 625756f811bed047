/*
 * Public calls look an entry up first in the running map and then through the adapter, and send
 * transfers to the shared executor. Each transfer keeps checking that the map still holds that
 * very Entry object; once cancel or a newer start has removed or replaced it, the transfer stops.
 * Every status change goes through Entry.setStatus, which saves the entry. Only the thread that
 * removes its own entry from the map may set the final status and send the final event.
 */
package galnofen.android.downloadManager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.downloadManager.DownloadEntry.Status;
import galnofen.android.downloadManager.adapter.FileStorageEntryAdapter;
import galnofen.android.downloadManager.callback.DownloadManagerCallback;
import galnofen.android.downloadManager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.downloadManager.exception.DownloadEntryNotFoundException;
import galnofen.android.downloadManager.exception.DownloadManagerException;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;
import galnofen.android.util.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads files over HTTP GET into the download directory, one entry per file name, kept by a
 * FileStorageEntryAdapter. A file given with a checksum must match it (MD5, hex) once complete,
 * or the entry fails. A failed entry (checksum or HTTP error) ends canceled, so that the next
 * request for it fetches it anew. A transfer that breaks off pauses, and resume carries on from
 * where it stopped with an HTTP Range request. Events go to DownloadManagerCallback listeners on the
 * system and default channels, on the download thread.
 */
public class DownloadManager {
	private static final Logger log = new Logger(DownloadManager.class);
	/**
	 * Relative to the app's private files directory; getFile creates it on demand.
	 */
	private static final String DOWNLOAD_DIR = "galnofen/downloads";

	private final ThreadPoolExecutor executor;
	private final CallbackCenter callbackCenter;
	private final FileStorageEntryAdapter adapter;
	/**
	 * Entries whose transfer is queued or running, by file name. Cancel takes an entry out, which
	 * stops its transfer.
	 */
	private final ConcurrentHashMap<String, Entry> running = new ConcurrentHashMap<String, Entry>();

	public DownloadManager(ThreadPoolExecutor executor, Context context, CallbackCenter callbackCenter) {
		this.executor = executor;
		this.callbackCenter = callbackCenter;
		this.adapter = new FileStorageEntryAdapter(context);
	}

	/**
	 * The file of this name in the download directory, or the directory itself for null.
	 */
	public static File getFile(String fileName, Context context) {
		// mkdirs runs on every call, so callers can write to the returned path at once; its false
		// result for an existing directory is ignored.
		File dir = new File(context.getFilesDir(), DOWNLOAD_DIR);
		dir.mkdirs();
		return fileName == null ? dir : new File(dir, fileName);
	}

	/**
	 * The entry kept under this file name, in a list of one, or an empty list.
	 */
	public List<DownloadEntry> query(String fileName) {
		List<DownloadEntry> ret = new ArrayList<DownloadEntry>();
		Entry entry = find(fileName);
		if (entry != null) {
			ret.add(entry);
		}
		return ret;
	}

	/**
	 * Starts a new entry. An entry already kept under the name must be canceled first.
	 */
	public void download(String fileName, String url, String checksum, JSONObject cargo) throws DownloadManagerException {
		Entry existing = find(fileName);
		// Any other status, DOWNLOADED and PAUSED included, blocks a new download under this name;
		// a paused entry must be resumed or canceled.
		if (existing != null && existing.getStatus() != Status.CANCELED) {
			throw new DownloadEntryAlreadyExistsException("download entry exists: " + fileName);
		}
		Entry entry = adapter.createDownloadEntry(fileName, url, checksum, cargo);
		if (entry == null) {
			throw new DownloadManagerException("cannot create download entry: " + fileName);
		}
		start(entry);
	}

	/**
	 * Stops the entry's transfer if one runs, deletes its file and marks it canceled.
	 */
	public void cancel(String fileName) throws DownloadManagerException {
		Entry entry = get(fileName);
		// Removing the name first makes isRunning false for the transfer thread, which stops at
		// its next check and, since its own remove then fails, sends no further event.
		running.remove(fileName);
		entry.setStatus(Status.CANCELED);
		// With the file gone, a later download starts again from zero bytes.
		entry.getFile().delete();
		getCallback().onDownloadCancel(entry);
	}

	/**
	 * Carries a paused entry's transfer on from the bytes already in its file.
	 */
	public void resume(String fileName) throws DownloadManagerException {
		Entry entry = get(fileName);
		// Only PAUSED is taken, because transfer reads that status to choose between appending and
		// starting over.
		if (entry.getStatus() != Status.PAUSED) {
			throw new DownloadManagerException("download entry not paused: " + fileName);
		}
		start(entry);
	}

	private Entry find(String fileName) {
		Entry entry = running.get(fileName);
		// The running map wins, so callers share the one Entry object that isRunning compares by
		// identity.
		return entry != null ? entry : adapter.loadDownloadEntry(fileName);
	}

	private Entry get(String fileName) throws DownloadEntryNotFoundException {
		Entry entry = find(fileName);
		if (entry == null) {
			throw new DownloadEntryNotFoundException("no download entry: " + fileName);
		}
		return entry;
	}

	private DownloadManagerCallback getCallback() {
		return callbackCenter.getCallback(DownloadManagerCallback.class, callbackCenter.getChannelManager().getSystemChannel(),
				callbackCenter.getChannelManager().getDefaultChannel());
	}

	private void start(final Entry entry) {
		// The map is filled before the task is queued, so isRunning already holds when transfer
		// starts; put also displaces an older Entry under this name, stopping its transfer.
		running.put(entry.getFileName(), entry);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				transfer(entry);
			}
		});
	}

	private boolean isRunning(Entry entry) {
		return running.get(entry.getFileName()) == entry;
	}

	private void transfer(Entry entry) {
		DownloadManagerCallback callback = getCallback();
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// A paused entry continues from its file length. Example: a paused 3000-byte file
			// sends Range bytes=3000-.
			long offset = entry.getStatus() == Status.PAUSED ? entry.getFile().length() : 0;
			connection = (HttpURLConnection) new URL(entry.getUrl()).openConnection();
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			// Any other code, such as 404, goes to the cancel branch; a connection failure here
			// goes to the pause branch.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new DownloadManagerException("HTTP " + code + " for " + entry.getUrl());
			}
			// A server that ignores the Range sends the whole file again.
			long done = code == HttpURLConnection.HTTP_PARTIAL ? offset : 0;
			// Total size is the bytes kept plus the body length, or -1 when unknown. Example:
			// offset 3000, a 206 with length 7000 gives 10000; a 200 with length 10000 gives done
			// 0, length 10000.
			long length = connection.getContentLengthLong() < 0 ? -1 : done + connection.getContentLengthLong();
			// Checked after the blocking request, so a cancel made meanwhile stops the transfer
			// before anything is saved or the file opened.
			if (!isRunning(entry)) {
				return;
			}
			// The response is set before setStatus because only setStatus saves the entry.
			entry.setResponse(getHeaders(connection), length, connection.getExpiration());
			entry.setStatus(Status.DOWNLOADING);
			callback.onDownloadStart(entry);
			in = connection.getInputStream();
			// Appends only after a 206; a 200 truncates the file so the restarted body is not
			// added to the old bytes.
			out = new FileOutputStream(entry.getFile(), done > 0);
			byte[] buffer = new byte[8192];
			int progress = -1;
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				if (!isRunning(entry)) {
					return;
				}
				out.write(buffer, 0, n);
				done += n;
				// Whole percent, sent only when it changes, starting from the -1 above. Example:
				// length 10000, done 2500 sends 25; a chunk ending at 2599 sends nothing. With
				// length -1 nothing is sent.
				if (length > 0 && done * 100 / length != progress) {
					progress = (int) (done * 100 / length);
					callback.onDownloadProgressChange(entry, progress);
				}
			}
			out.close();
			// An early end counts as a broken transfer: it pauses, and the bytes kept become the
			// offset for resume.
			if (length > 0 && done < length) {
				throw new IOException("transfer ended after " + done + " of " + length + " bytes");
			}
			// The file is closed first so the hash reads every byte; case is ignored in the hex
			// compare, and with no checksum any file is accepted.
			if (entry.getChecksum() != null && !entry.getChecksum().equalsIgnoreCase(Conversion.hash(entry.getFile(), "MD5"))) {
				entry.getFile().delete();
				throw new DownloadManagerException("checksum mismatch for " + entry.getFileName());
			}
			// remove(key, value) succeeds only while this Entry is still mapped, so a transfer
			// canceled at the last moment does not mark itself DOWNLOADED.
			if (running.remove(entry.getFileName(), entry)) {
				entry.setStatus(Status.DOWNLOADED);
				callback.onDownloadComplete(entry);
			}
		} catch (IOException e) {
			log.d(e);
			// Network and file errors pause rather than cancel, leaving the written bytes for
			// resume.
			if (running.remove(entry.getFileName(), entry)) {
				entry.setStatus(Status.PAUSED);
				callback.onDownloadPause(entry);
			}
		} catch (DownloadManagerException e) {
			log.d(e);
			// HTTP and checksum failures end in CANCELED, which lets download accept the name
			// again.
			if (running.remove(entry.getFileName(), entry)) {
				entry.setStatus(Status.CANCELED);
				callback.onDownloadFail(entry, e);
			}
		} finally {
			Stream.close(in);
			Stream.close(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static JSONObject getHeaders(HttpURLConnection connection) {
		// Keeps the first value of each header; the status line, which has a null key in
		// getHeaderFields, is skipped, and a header that cannot be put is logged and left out.
		JSONObject headers = new JSONObject();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			try {
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					headers.put(header.getKey(), header.getValue().get(0));
				}
			} catch (JSONException e) {
				log.d(e);
			}
		}
		return headers;
	}
}
