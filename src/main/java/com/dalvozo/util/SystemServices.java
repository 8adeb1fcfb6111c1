/*
 * Works out a content URI's MIME type, asking the content resolver first and the file extension
 * second.
 */
package com.dalvozo.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class SystemServices {

	public static class FileInfo {
		/** The MIME type, e.g. image/jpeg; null when unknown. */
		public String type;
	}

	/** The type of the content at uri: the resolver's, else the one its file extension names. */
	public static FileInfo getFileInfoFromURI(Context context, Uri uri) {
		FileInfo info = new FileInfo();
		info.type = context.getContentResolver().getType(uri);
		if (info.type == null) {
			// Lowercased because MimeTypeMap's table uses lowercase extensions, so photo.JPG still
			// maps to image/jpeg.
			String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (ext != null)
				info.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		}
		return info;
	}
}
