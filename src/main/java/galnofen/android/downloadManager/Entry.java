/*
 * Holds one download's fixed source data plus its changing response data and status. setResponse
 * and setStatus are the only changes, and only setStatus writes the entry back through the
 * adapter, so a response set without a later status change is not saved. The target file is
 * resolved once, in canonical form, inside the download directory.
 */
package galnofen.android.downloadManager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import galnofen.android.downloadManager.adapter.EntryAdapter;

import org.json.JSONObject;

/**
 * A download entry as its EntryAdapter keeps it. The content type is read from the stored HTTP
 * response header; a status the adapter hands back as text is parsed back into a Status.
 */
public class Entry implements DownloadEntry {
	private final EntryAdapter adapter;
	private final String fileName;
	private final String url;
	private final String checksum;
	private final JSONObject cargo;
	private final File file;
	private long expiry;
	private long contentLength;
	private JSONObject httpHeader;
	private Status status;

	public Entry(EntryAdapter adapter, Context context, String fileName, String url, String checksum, JSONObject cargo) throws IOException {
		// New entries start PENDING with no expiry, zero length and empty headers; the status goes
		// in as text so both constructors share one parse.
		this(adapter, context, fileName, url, checksum, cargo, 0, 0, new JSONObject(), Status.PENDING.toString());
	}

	public Entry(EntryAdapter adapter, Context context, String fileName, String url, String checksum, JSONObject cargo, long expiry,
			long contentLength, JSONObject httpHeader, String status) throws IOException {
		this.adapter = adapter;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		// getCanonicalFile may throw IOException, which both constructors declare; getFile also
		// creates the download directory.
		this.file = DownloadManager.getFile(fileName, context).getCanonicalFile();
		this.expiry = expiry;
		this.contentLength = contentLength;
		this.httpHeader = httpHeader == null ? new JSONObject() : httpHeader;
		try {
			// valueOf throws for null or unknown text, and any such value falls back to PENDING,
			// so a bad stored status never fails construction.
			this.status = Status.valueOf(status);
		} catch (Exception e) {
			this.status = Status.PENDING;
		}
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		// Header names are matched ignoring case; the first match wins, and none gives null.
		Iterator<String> names = httpHeader.keys();
		while (names.hasNext()) {
			String name = names.next();
			if (name.equalsIgnoreCase("Content-Type")) {
				return httpHeader.optString(name, null);
			}
		}
		return null;
	}

	public long getExpiry() {
		return expiry;
	}

	public JSONObject getHttpResponseHeader() {
		return httpHeader;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getChecksum() {
		return checksum;
	}

	@Override
	public JSONObject getCargo() {
		return cargo;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public boolean isExpired() {
		// Zero means no expiry, which is what HttpURLConnection.getExpiration gives when the
		// response has no Expires header.
		return expiry > 0 && System.currentTimeMillis() > expiry;
	}

	/**
	 * Records the response of a transfer: its headers, the full length and the expiry.
	 */
	void setResponse(JSONObject httpHeader, long contentLength, long expiry) {
		this.httpHeader = httpHeader;
		this.contentLength = contentLength;
		this.expiry = expiry;
	}

	/**
	 * Sets the status and saves the entry through its adapter.
	 */
	void setStatus(Status status) {
		this.status = status;
		adapter.saveDownloadEntry(this);
	}
}
