/*
 * Contract for storing download entries: create and save, save, load by file name, delete, and
 * list stored names or entries.
 */
package galnofen.android.downloadManager.adapter;

import java.util.List;

import galnofen.android.downloadManager.Entry;

import org.json.JSONObject;

public interface EntryAdapter {
	
	public List<Entry> getEntryList();
	
	public Entry createDownloadEntry(String filename, String url, String checksum, JSONObject cargo);
	
	public void saveDownloadEntry(Entry entry);
	
	public Entry loadDownloadEntry(String fileName);
	
	public void deleteDownloadEntry(Entry entry);
	
	public String[] getFileNames();

}
