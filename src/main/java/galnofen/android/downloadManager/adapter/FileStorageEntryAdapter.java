/*
 * Keeps each download Entry as a JSON metadata file in the download directory, named after the
 * entry's file name plus a fixed suffix. saveDownloadEntry writes the output of toJson, and
 * loadDownloadEntry parses that file back into an Entry. Both go through getEntryFile, which
 * resolves the path and rejects names that resolve outside the directory. Every method logs its
 * failures instead of throwing, so callers see a null result or no effect.
 */
package galnofen.android.downloadManager.adapter;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.downloadManager.DownloadManager;
import galnofen.android.downloadManager.Entry;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStorageEntryAdapter implements EntryAdapter {

	private final static Logger LOGGER = new Logger(FileStorageEntryAdapter.class);
	private final static String GALNOFEN_DOWNLOADMANAGER_METAFILE_SUFFIX = ".munerisdlmmeta"; 

	public static final String KEY_FILENAME = "fileName";
	public static final String KEY_URL = "url";
	public static final String KEY_CHECKSUM = "checksum";
	public static final String KEY_CARGO = "cargo";
	public static final String KEY_EXPIRY = "expiry";
	public static final String KEY_CONTENTLENGTH = "contentLength";
	public static final String KEY_CONTENT_TYPE = "contentType";
	public static final String KEY_HTTPHEADER = "httpHeader";
	public static final String KEY_DOWNLOADED = "downloaded";
	public static final String KEY_START_TIMESTAMP = "startTimeStamp";
	public static final String KEY_FINISHED = "finished";
	public static final String KEY_FILEPATH = "filePath";
	public static final String KEY_AUTO_RESUME = "autoResume";
	public static final String KEY_STATUS = "status";
	public static final String KEY_RESUMABLE = "resumable";
	public static final String KEY_LAST_MODIFIED = "lastModified";

	private Context context;

	public FileStorageEntryAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the canonical path leaves the download directory. When createIfFailed is
	 * true and the file is missing, it creates the parent directories and an empty file. On
	 * IOException it logs and returns the file reference assigned so far.
	 */
	private File getEntryFile(String fileName, boolean createIfFailed) {
		File file = null;
		try {

			file = DownloadManager.getFile(fileName + GALNOFEN_DOWNLOADMANAGER_METAFILE_SUFFIX, context);
			String base = DownloadManager.getFile(null, context).getCanonicalPath();
			// Appending the separator makes the check exact: with base "/d/dl", the prefix is
			// "/d/dl/". A name such as "../x" resolves to "/d/x.munerisdlmmeta" and is rejected. A
			// sibling such as "/d/dl2/..." also fails the prefix test.
			if (!file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				LOGGER.d("entry file outside download directory, fileName:%s", fileName);
				return null;
			}
			if (!file.exists() && createIfFailed) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		} catch (IOException e) {
			LOGGER.d(e);
		}
		return file;
	}

	@Override
	public Entry createDownloadEntry(String filename, String url, String checksum, JSONObject cargo) {
		Entry entry = null;
		try {
			// Saving right after construction puts the metadata on disk as soon as the entry
			// exists. If the Entry constructor throws IOException, nothing is saved and the method
			// returns null.
			entry = new Entry(this, context, filename, url, checksum, cargo);
			saveDownloadEntry(entry);
		} catch (IOException e) {
			LOGGER.d(e);
		}
		return entry;
	}

	@Override
	public void deleteDownloadEntry(Entry entry) {
		// Only the metadata file is removed here. A rejected or missing path does nothing, and a
		// failed delete is only logged.
		File file = getEntryFile(entry.getFileName(), false);
		if (file != null && file.exists()) {
			if (!file.delete()) {
				LOGGER.d("delete Entry failed, fileName:%s", entry.getFileName());
			}
		}

	}

	@Override
	public List<Entry> getEntryList() {

		return null;
	}

	@Override
	public String[] getFileNames() {
		// Returns the raw directory entries that end in the metadata suffix, with the suffix kept.
		// A missing directory gives an empty array.
		ArrayList<String> fileNames = new ArrayList<String>();
		File dir = DownloadManager.getFile(null, context);
		if (dir.exists() && dir.isDirectory()) {
			for (String file : dir.list()) {
				if (file.endsWith(GALNOFEN_DOWNLOADMANAGER_METAFILE_SUFFIX)) {
					fileNames.add(file);
				}
			}
		}
		return fileNames.toArray(new String[] {});
	}

	@Override
	public Entry loadDownloadEntry(String fileName) {
		try {
			File file = getEntryFile(fileName, false);

			if (file != null && file.exists()) {
				InputStream is = new FileInputStream(file);
				// The buffer is sized from available() and filled by repeated reads. The bytes are
				// decoded with the platform default charset, which matches the encoding used by
				// saveDownloadEntry.
				byte[] fileBytes = new byte[is.available()];
				try {
					while (is.read(fileBytes) > 0) {
					}

				} catch (Exception e) {
					LOGGER.d(e);
				} finally {
					is.close();
				}
				String fileStr = new String(fileBytes);
				JSONObject fileJson = new JSONObject(fileStr);
				// An entry is rebuilt only when the JSON is non-empty and has both fileName and
				// url. An absent checksum becomes null, an absent cargo or header becomes null, an
				// absent expiry or contentLength becomes 0, and an absent status becomes "". Any
				// parse or read exception is caught below and yields null.
				if (fileJson.length() > 0 && fileJson.has(KEY_FILENAME) && fileJson.has(KEY_URL)) {
					// @formatter:off
					
					return new Entry(this, context, 
							fileJson.optString(KEY_FILENAME),
							fileJson.optString(KEY_URL),
							fileJson.optString(KEY_CHECKSUM, null),
							fileJson.optJSONObject(KEY_CARGO),
							fileJson.optLong(KEY_EXPIRY),
							fileJson.optLong(KEY_CONTENTLENGTH),
							fileJson.optJSONObject(KEY_HTTPHEADER),
							fileJson.optString(KEY_STATUS));
					
					// @formatter:on
				}
			}
		} catch (Exception e) {
			LOGGER.d(e);
		}
		return null;
	}

	@Override
	public void saveDownloadEntry(Entry entry) {

		try {
			// FileOutputStream opens without append, so each save replaces the whole file. If
			// getEntryFile returns null for an escaping name, the constructor throws a
			// NullPointerException, which the outer catch logs, and nothing is written.
			File file = getEntryFile(entry.getFileName(), true);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			try {
				os.write(this.toJson(entry).toString().getBytes());
			} catch (Exception e) {
				LOGGER.d(e);
			} finally {
				os.close();
			}

		} catch (Exception e) {
			LOGGER.d(e);
		}

	}

	/**
	 * With org.json, a put with a null value removes the key. A null checksum, cargo or header is
	 * therefore left out of the stored JSON and reads back through the defaults in
	 * loadDownloadEntry. A JSONException is logged, and the partly filled object is still
	 * returned.
	 */
	public JSONObject toJson(Entry entry) {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_FILENAME, entry.getFileName());
			json.put(KEY_URL, entry.getUrl());
			json.put(KEY_CHECKSUM, entry.getChecksum());
			json.put(KEY_CARGO, entry.getCargo());
			json.put(KEY_EXPIRY, entry.getExpiry());
			json.put(KEY_CONTENTLENGTH, entry.getContentLength());
			json.put(KEY_CONTENT_TYPE, entry.getContentType());
			json.put(KEY_HTTPHEADER, entry.getHttpResponseHeader());
			json.put(KEY_STATUS, entry.getStatus().toString());

		} catch (JSONException e) {
			LOGGER.d(e);
		}
		return json;
	}

}
