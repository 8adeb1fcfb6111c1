/*
 * Decodes image files on AsyncTask threads while keeping two maps: decoded bitmaps by path, and
 * the task still running for each view. A new request for a view cancels that view's earlier task,
 * so a slow older decode cannot overwrite the newer image. The maps are unsynchronized, so every
 * method must run on the main thread, where onPostExecute also runs.
 */
package com.dalvozo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

/**
 * Loads sticker and sample images from files off the main thread and keeps them, so a list that
 * shows the same file again does not decode it again.
 */
public class StickerBitmapBackgroundLoader {

	/**
	 * Holds every decoded bitmap until recycleCache, with no size limit.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final HashMap<ImageView, AsyncTask<?, ?, ?>> pending = new HashMap<ImageView, AsyncTask<?, ?, ?>>();

	public StickerBitmapBackgroundLoader(Context context) {
	}

	/** Shows the image file in the view; the listener (may be null) hears how it went. */
	public void loadEmojiTabBitmap(final String path, final ImageView view, final ImageLoadingListener listener) {
		// cancel(false) lets the decode finish but stops onPostExecute, so only the latest request
		// sets the view.
		AsyncTask<?, ?, ?> previous = pending.remove(view);
		if (previous != null)
			previous.cancel(false);
		Bitmap cached = cache.get(path);
		// A recycled bitmap cannot be drawn, so after recycleCache each path is decoded again.
		if (cached != null && !cached.isRecycled()) {
			view.setImageBitmap(cached);
			if (listener != null)
				listener.onLoadingComplete(path, view, cached);
			return;
		}
		if (listener != null)
			listener.onLoadingStarted(path, view);
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Decodes at full size, with no sampling.
				return BitmapFactory.decodeFile(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				pending.remove(view);
				// Failures are not cached, so the next request for the path tries again.
				if (bitmap == null) {
					if (listener != null)
						listener.onLoadingFailed(path, view, new FailReason(new java.io.FileNotFoundException(path)));
					return;
				}
				cache.put(path, bitmap);
				view.setImageBitmap(bitmap);
				if (listener != null)
					listener.onLoadingComplete(path, view, bitmap);
			}
		};
		pending.put(view, task);
		task.execute();
	}

	/** Frees the kept images. */
	public void recycleCache() {
		// Views still showing these bitmaps must be given new images, because recycled bitmaps
		// cannot be drawn.
		for (Bitmap bitmap : cache.values())
			bitmap.recycle();
		cache.clear();
	}

	/** Stops the loads still under way. */
	public void Reset() {
		// Leaves the cache as it is; cancelled tasks never call their listeners, even after
		// onLoadingStarted.
		for (AsyncTask<?, ?, ?> task : pending.values())
			task.cancel(false);
		pending.clear();
	}
}
