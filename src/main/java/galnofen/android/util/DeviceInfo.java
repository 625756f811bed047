package galnofen.android.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
	
	/**
	 * @param s - path string to read
	 * @return file content string
	 */
	public static final String getDeviceInfoFromFile(String s) {
		// Each line is returned with a trailing "\n". On a read error, the lines read so far are
		// returned, or "" if the open failed.
		String fullString = "";
		RandomAccessFile randomaccessfile = null;
		try {
			try {
				randomaccessfile = new RandomAccessFile(s, "r");
				String s2 = null;
				while ((s2 = randomaccessfile.readLine()) != null) {
					fullString += (s2 + "\n");
				}
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
			return (fullString);
		} finally {
			Stream.close(randomaccessfile);
		}
	}

}
