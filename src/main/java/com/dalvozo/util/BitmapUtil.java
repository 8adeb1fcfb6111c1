/*
 * Saves a bitmap to a file, creating missing folders and turning every error into false.
 */
package com.dalvozo.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/** Writes the bitmap as a JPEG file (PNG when the path ends in .png); false when it can't. */
	public static boolean writeBmpToFile(Bitmap bitmap, String path) {
		if (bitmap == null)
			return false;
		try {
			File file = new File(path);
			// A path with no parent folder makes getParentFile null; the resulting exception is
			// caught and gives false.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// The stream is closed on every path; quality 90 matters only for JPEG, because
				// PNG is lossless.
				return bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
