/*
 * Wraps Universal Image Loader's display options in the app's own builder, which adds one setting:
 * the image type. Each builder call is passed straight to a library builder held inside. build()
 * then stores the image type as the library's extra-for-downloader value and builds the library
 * options. ImageLoader passes those options on, and its downloader reads the extra back to choose
 * the server URL. Options are fixed once built.
 */
package com.dalvozo.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dalvozo.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * The app's display options: Universal Image Loader's own, plus the kind of image that an
 * address names (IMAGE_TYPE_*), which tells the loader where to fetch it.
 */
public final class DisplayImageOptions {

	public static final int IMAGE_TYPE_DEFAULT = 0;
	public static final int IMAGE_TYPE_PICA_STAR_COVER = 1;
	public static final int IMAGE_TYPE_EVENT_GIFT_IMAGE = 2;

	/**
	 * Package-private so ImageLoader can unwrap it; ImageLoader checks for a null
	 * DisplayImageOptions before reading this field.
	 */
	final com.nostra13.universalimageloader.core.DisplayImageOptions options;

	private DisplayImageOptions(Builder builder) {
		// The int is boxed into an Integer here, which is the form AddressDownloader tests for
		// with instanceof; any other extra there falls back to the default type.
		options = builder.builder.extraForDownloader(builder.imageType).build();
	}

	public static class Builder {

		/**
		 * Every setter except setImageType writes through to this library builder, so the last
		 * call for a setting wins, as in the library.
		 */
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
				new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		private int imageType = IMAGE_TYPE_DEFAULT;

		public Builder showImageOnLoading(int resId) {
			builder.showImageOnLoading(resId);
			return this;
		}

		public Builder showImageOnLoading(Drawable drawable) {
			builder.showImageOnLoading(drawable);
			return this;
		}

		public Builder showImageForEmptyUri(int resId) {
			builder.showImageForEmptyUri(resId);
			return this;
		}

		public Builder showImageForEmptyUri(Drawable drawable) {
			builder.showImageForEmptyUri(drawable);
			return this;
		}

		public Builder showImageOnFail(int resId) {
			builder.showImageOnFail(resId);
			return this;
		}

		public Builder showImageOnFail(Drawable drawable) {
			builder.showImageOnFail(drawable);
			return this;
		}

		public Builder resetViewBeforeLoading(boolean reset) {
			builder.resetViewBeforeLoading(reset);
			return this;
		}

		public Builder cacheInMemory(boolean cache) {
			builder.cacheInMemory(cache);
			return this;
		}

		public Builder cacheOnDisk(boolean cache) {
			builder.cacheOnDisk(cache);
			return this;
		}

		public Builder imageScaleType(ImageScaleType type) {
			// Converts by constant name, so both enums must keep the same names; a name missing
			// from the library's enum makes valueOf throw IllegalArgumentException.
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.valueOf(type.name()));
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		public Builder considerExifParams(boolean consider) {
			builder.considerExifParams(consider);
			return this;
		}

		public Builder displayer(BitmapDisplayer displayer) {
			builder.displayer(displayer);
			return this;
		}

		/**
		 * Not checked: a value other than the IMAGE_TYPE_ constants reaches the downloader and
		 * takes the profile-photo branch there.
		 */
		public Builder setImageType(int type) {
			imageType = type;
			return this;
		}

		/**
		 * Each call builds a new options object from the builder's current settings.
		 */
		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
