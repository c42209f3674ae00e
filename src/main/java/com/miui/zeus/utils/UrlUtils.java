package com.miui.zeus.utils;

import java.security.MessageDigest;

public class UrlUtils {

	/**
	 * Hex MD5 digest of the URL: the same for the same URL and safe in a file name.
	 */
	public static String toKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// The mask keeps each byte to two hex digits: (byte) -1 gives "ff", not
				// "ffffffff".
				key.append(String.format("%02x", digest[i] & 0xff));
			}
			return key.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
