/*
 * Computes HMAC-SHA1 signatures as lowercase hex and appends them to URLs as a hash parameter.
 */
package com.jirbo.adcolony;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class URLSigner
{
	private static byte[] key;
	private static String base64_alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// HMAC-SHA1 of the data, as lowercase hex
	static String getHash(String data, String key)
	{
		// Key and data bytes use the platform default charset. Any failure is logged and returns
		// an empty string.
		URLSigner.key = key.getBytes();
		String hash_str = "";

		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(URLSigner.key, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);
			byte[] result = mac.doFinal(data.getBytes());
			StringBuilder sb = new StringBuilder(result.length * 2);
			for (byte b : result)
			{
				// Masking after the shift drops sign extension. For example, byte 0xA3 gives hi 10
				// and lo 3, written as "a3".
				int hi = b >> 4 & 0xf;
				int lo = b & 0xf;

				if (hi < 10)
				sb.append((char) (hi + 48));
				else
				sb.append((char) (hi - 10 + 97));

				if (lo < 10)
				sb.append((char) (lo + 48));
				else
				sb.append((char) (lo - 10 + 97));
			}
			hash_str = sb.toString();
		}
		catch (Exception e)
		{
			AdColony.logError("Error signing URL: " + data);
			AdColony.logError(e.toString());
		}

		return hash_str;
	}

	public static String sign(String url, String key)
	{
		// The hash covers the whole URL as given, before the hash parameter is appended.
		return url + "&hash=" + getHash(url, key);
	}
}
