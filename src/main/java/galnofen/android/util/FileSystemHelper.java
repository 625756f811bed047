package galnofen.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileSystemHelper {
	/**
	 * Check if External Storage is mounted writable and the app has the
	 * permission to write.
	 * 
	 * @param applicationContext
	 *            The application context which would have the permission to be
	 *            checked
	 * @return boolean
	 */
	public static boolean isExternalStorageAvailable(Context applicationContext) {
		boolean isExternalStorageAvailable = false;
		boolean isExternalStorageWriteable = false;
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			isExternalStorageAvailable = isExternalStorageWriteable = true;
		} else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			isExternalStorageAvailable = true;
			isExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			isExternalStorageAvailable = isExternalStorageWriteable = false;
		}

		// True only when the storage is mounted read-write and the permission is granted.
		// Read-only media gives false.
		return isExternalStorageWriteable && checkWriteExternalPermission(applicationContext);
	}

	/**
	 * Check External Storage Permission
	 * 
	 * @param applicationContext
	 *            The application context which would have the permission to be
	 *            checked
	 * @return boolean
	 */
	public static boolean checkWriteExternalPermission(Context applicationContext) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Also true when the app itself holds the permission, not only an IPC caller.
		int res = applicationContext.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/** 
	 *  To get the free space of the external storage directory.
	 * 
	 * @return the number of free bytes remaining in the external storage directory
	 */
	public static long getExternalFreeSpace() {

		StatFs stat = new StatFs(android.os.Environment.getExternalStorageDirectory().getPath());
		// Widening to long before multiplying avoids int overflow. For example, 4096 × 1,000,000
		// blocks is 4,096,000,000, which is above the int maximum of 2,147,483,647.
		long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

		return bytesAvailable;
	}

	/** 
	 * To get the free space of the data directory.
	 * 
	 * @return the number of free bytes remaining in the data directory
	 */
	public static long getInternalFreeSpace() {

		StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getPath());
		// Same long widening as above, for the same overflow reason.
		long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

		return bytesAvailable;
	}
	
	/**
	 * Returns true if specified path is a directory
	 * 
	 * @param path to directory or file in the system
	 * @return true if path is a directory
	 */
	public static boolean isDir(String path) {
		
		File f = new File(path);
		
		return f.isDirectory();
	}
	
	/**
	 * Returns true if last path element exists in the system
	 * 
	 * @param path
	 * 
	 * @return true if last element exists in the system.
	 */
	public static boolean isFileExsits(String path) {
		File f = new File(path);
		
		return f.exists();
	}
	
	/**
	 * deletes a file on the system
	 * @param path the filepath to be deleted
	 * @return true if successful deletion
	 */
	public static boolean deleteFile(String path) {
		File f = new File(path);
		
		// Returns false for a missing path or a non-empty directory.
		return f.delete();
	}
}
