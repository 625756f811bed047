/*
 * Reads a whole text file line by line into one string, ending each line with a newline. A file
 * that cannot be opened or read yields whatever was collected before the error, possibly an empty
 * string.
 */
package galnofen.android.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
	
	/**
	 * @param path - path string to read
	 * @return file content string
	 */
	public static final String getDeviceInfoFromFile(String path) {
		String fullString = "";
		RandomAccessFile file = null;
		try {
			try {
				file = new RandomAccessFile(path, "r");
				String line = null;
				while ((line = file.readLine()) != null) {
					fullString += (line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return (fullString);
		} finally {
			Stream.close(file);
		}
	}

}
