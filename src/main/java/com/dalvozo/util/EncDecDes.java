/*
 * getInstance creates one shared instance on first use, under a lock. generateFileName keeps no
 * state, so calls from any thread are independent.
 */
package com.dalvozo.util;

import java.security.MessageDigest;

/**
 * Names the app's local files. A name becomes a stable, one-way digest that is safe on any file
 * system; its extension is kept so the file type still shows.
 */
public class EncDecDes {

	private static EncDecDes instance;

	public static synchronized EncDecDes getInstance() {
		if (instance == null)
			instance = new EncDecDes();
		return instance;
	}

	public String generateFileName(String name) {
		// The extension starts at the last dot, dot included, so photo.tar.gz keeps .gz and a name
		// with no dot gets no extension.
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot);
		try {
			// SHA-1 gives 20 bytes, printed with %02x as 40 lowercase hex digits, so every result
			// is 40 characters plus the extension.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString() + ext;
		} catch (Exception e) {
			// The Java platform always provides SHA-1 and UTF-8, so this path for checked
			// exceptions is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
