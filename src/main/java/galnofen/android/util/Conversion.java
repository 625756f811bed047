/*
 * Hex-encoding and digest helpers. A byte array becomes two lowercase hex digits per byte. A file
 * or a UTF-8 string is hashed with the named MessageDigest algorithm into such a hex string, and
 * null is returned when hashing fails.
 */
package galnofen.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Conversion {

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * The high nibble picks the first digit and the low nibble the second; masking before the
	 * unsigned shift keeps a negative byte's sign bits out, so (byte) 0xAB gives "ab", and an
	 * empty array gives "".
	 */
	public static String convertStringToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			chars[j * 2] = HEX_CHARS[(bytes[j] & 0xF0) >>> 4];
			chars[j * 2 + 1] = HEX_CHARS[bytes[j] & 0x0F];
		}
		return new String(chars);
	}

	public static String hash(File updateFile, String hashAlgorithm) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DigestInputStream dis = null;
		try {
			try {
				MessageDigest md = MessageDigest.getInstance(hashAlgorithm);

				// file hashing with DigestInputStream
				fis = new FileInputStream(updateFile);
				bis = new BufferedInputStream(fis, 1024);
				dis = new DigestInputStream(bis, md);

				// DigestInputStream feeds every byte it reads into the digest, so this loop only
				// drains the file and the buffer contents are thrown away.
				while (dis.read(new byte[1024]) != -1)
					;

				md = dis.getMessageDigest();

				StringBuilder result = new StringBuilder();
				byte[] mdbytes = md.digest();
				for (byte b : mdbytes) {
					// %02x keeps the leading zero, so byte 0x05 gives "05", the same format as
					// convertStringToHex.
					result.append(String.format("%02x", b));
				}

				return result.toString();

			} catch (Exception e) {
				// Unlucky...
			} finally {
				// a failure while closing makes the whole hash fail
				dis.close();
				bis.close();
				fis.close();
			}
		} catch (Exception e) {
		}
		// Reached after any failure, including an unknown algorithm, an unreadable file, or an
		// exception thrown while closing.
		return null;
	}

	/**
	 * Only algorithm and encoding errors are caught here, so a null input throws out of this
	 * method.
	 */
	public static String hash(String input, String hashAlgorithm) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(hashAlgorithm);
			byte[] inputBytes = input.getBytes("UTF-8");
			digest.update(inputBytes, 0, inputBytes.length);
			byte[] digestBytes = digest.digest();
			return convertStringToHex(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
