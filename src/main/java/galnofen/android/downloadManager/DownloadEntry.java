/*
 * Read-only view of a kept download, handed out by DownloadManager's query; Entry implements it
 * and keeps its setters package-private, so only the manager changes an entry.
 */
package galnofen.android.downloadManager;

import java.io.File;

import org.json.JSONObject;

/**
 * One file the DownloadManager keeps: where it comes from, where it goes, and how far it got.
 */
public interface DownloadEntry {

	/**
	 * PENDING until the transfer starts; PAUSED when the transfer broke off and can be resumed;
	 * CANCELED when canceled, or on an HTTP error or a checksum mismatch.
	 */
	enum Status {
		PENDING, DOWNLOADING, PAUSED, DOWNLOADED, CANCELED
	}

	String getFileName();

	String getUrl();

	String getChecksum();

	JSONObject getCargo();

	File getFile();

	Status getStatus();

	/**
	 * True once the expiry that the server gave with the file has passed.
	 */
	boolean isExpired();
}
