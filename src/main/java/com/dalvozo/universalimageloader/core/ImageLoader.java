/*
 * Routes the app's image requests to Universal Image Loader's single instance, converting the
 * app's options and listener types to the library's on each call. The downloader installed by
 * configuration() handles any URI scheme the library does not know. It reads the image type that
 * DisplayImageOptions stored as the downloader extra and turns the bare name into a web-server
 * URL. Listener callbacks come back through wrap(), which converts the library's failure reason
 * into the app's FailReason.
 */
package com.dalvozo.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * The app's image loader, on Universal Image Loader. Besides the usual URIs it takes a user's
 * address (99112233@im.example), which means that user's profile photo on the web server, and
 * the other bare names of the image types of DisplayImageOptions.
 */
public class ImageLoader {

	/**
	 * Eagerly created and holds no state; all work goes to the library's own singleton.
	 */
	private static final ImageLoader instance = new ImageLoader();

	public static ImageLoader getInstance() {
		return instance;
	}

	/** Universal Image Loader's configuration for the app, with the downloader of addresses. */
	public static ImageLoaderConfiguration configuration(Context context) {
		return new ImageLoaderConfiguration.Builder(context).imageDownloader(new AddressDownloader(context)).build();
	}

	static class AddressDownloader extends BaseImageDownloader {

		AddressDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			// The extra is whatever the display options carried; loadImage, and displayImage with
			// null options, pass none, so those requests always take the profile-photo branch.
			int type = extra instanceof Integer ? (Integer) extra : DisplayImageOptions.IMAGE_TYPE_DEFAULT;
			// For the cover and gift types the whole URI, @ included, is encoded and sent as the
			// id or image parameter.
			String name = URLEncoder.encode(imageUri, "UTF-8");
			if (type == DisplayImageOptions.IMAGE_TYPE_PICA_STAR_COVER)
				return getStreamFromNetwork(GlobalConstrants.GET_PICA_STAR_COVER + "?id=" + name, extra);
			if (type == DisplayImageOptions.IMAGE_TYPE_EVENT_GIFT_IMAGE)
				return getStreamFromNetwork(GlobalConstrants.GIFT_PHOTO_URL + "?image=" + name, extra);
			// Only the part before the first @ is used: 12345@host gives
			// PROFILE_IMAGE_DOWNLOAD_URL + phone=12345&size=medium, and a name without @ is used
			// whole.
			String user = imageUri.contains("@") ? imageUri.substring(0, imageUri.indexOf('@')) : imageUri;
			return getStreamFromNetwork(GlobalConstrants.PROFILE_IMAGE_DOWNLOAD_URL + "phone="
					+ URLEncoder.encode(user, "UTF-8") + "&size=medium", extra);
		}
	}

	/**
	 * A null listener stays null rather than becoming an empty adapter.
	 */
	private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(final ImageLoadingListener listener) {
		if (listener == null)
			return null;
		return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
				// Only the library reason's cause is carried over; a null reason or a null cause
				// gives a FailReason whose getCause returns a placeholder exception.
				listener.onLoadingFailed(imageUri, view, new FailReason(reason == null ? null : reason.getCause()));
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		};
	}

	private static com.nostra13.universalimageloader.core.ImageLoader uil() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		displayImage(uri, imageView, options, null);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		// Null app options become null library options, so the downloader sees no image type.
		uil().displayImage(uri, imageView, options == null ? null : options.options, wrap(listener));
	}

	public void loadImage(String uri, ImageLoadingListener listener) {
		// Loads into no view; the bitmap reaches only the listener's onLoadingComplete.
		uil().loadImage(uri, wrap(listener));
	}
}
