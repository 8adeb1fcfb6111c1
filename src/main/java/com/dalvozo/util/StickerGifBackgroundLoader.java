/*
 * Builds a sticker URL from category, index and an optional size, then hands it to ImageLoader
 * with no options, so the library handles loading, caching and the listener calls.
 */
package com.dalvozo.util;

import android.view.View;
import android.widget.ImageView;

import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;

/** Shows the preview of a GIF sticker, fetched from the web server's sticker store. */
public class StickerGifBackgroundLoader {

	private static final StickerGifBackgroundLoader instance = new StickerGifBackgroundLoader();

	public static StickerGifBackgroundLoader getInstance() {
		return instance;
	}

	/** Callers show their progress through the listener, so progress is null; width and height 0 keep the sticker's own size. */
	public void loadGif(ImageView view, View progress, String category, String index, int width, int height,
			ImageLoadingListener listener) {
		// Category and index are inserted unencoded. Category cat1, index 3, width 120 and height
		// 80 give ...category=cat1&index=3&width=120&height=80, while width 0 drops both size
		// parameters, height included.
		String url = GlobalConstrants.GIF_STICKER_DOWNLOAD_URL + "category=" + category + "&index=" + index
				+ (width > 0 ? "&width=" + width + "&height=" + height : "");
		ImageLoader.getInstance().displayImage(url, view, null, listener);
	}
}
