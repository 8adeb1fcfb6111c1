/*
 * Makes chat-image thumbnails in two steps: a subsampled decode by a power of two keeps memory
 * low, then an exact scale brings the long side down to the limit.
 */
package com.dalvozo.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvozo.global.GlobalConstrants;

public class ChatRoomMediaUtil {

	/**
	 * Writes a thumbnail of the image at srcPath (at most IMAGE_SMALL_SIZE on its long side) to
	 * dstThumbPath; returns the image's own {width, height}, or null when it cannot be read.
	 */
	public static int[] sampleImage(Resources res, String srcPath, String dstThumbPath) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without allocating pixels; an unreadable file yields
		// no positive size.
		BitmapFactory.decodeFile(srcPath, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while the halved result would still reach the limit, so the
		// decoded long side never drops below it. For a long side of 3× the limit this gives
		// inSampleSize 2 and a decoded side of 1.5× the limit, which the scale below brings to
		// exactly the limit.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= GlobalConstrants.IMAGE_SMALL_SIZE)
			options.inSampleSize *= 2;
		Bitmap sampled = BitmapFactory.decodeFile(srcPath, options);
		if (sampled == null)
			return null;
		// The scale is capped at 1, so images already under the limit are never enlarged;
		// Math.max(1, ...) keeps each side at least one pixel.
		float scale = Math.min(1f, (float) GlobalConstrants.IMAGE_SMALL_SIZE / Math.max(sampled.getWidth(), sampled.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)),
				Math.max(1, Math.round(sampled.getHeight() * scale)), true);
		if (!BitmapUtil.writeBmpToFile(thumb, dstThumbPath))
			return null;
		return new int[] { bounds.outWidth, bounds.outHeight };
	}
}
