/*
 * Supplies the grid cells for one page of a sticker category. Each cell is a square ImageView
 * loaded from a PNG path built from the category and the sticker's 1-based number.
 * EmojiPagerAdapter creates one instance per page over a [startIndex, lastIndex) slice, so cell
 * position p shows sticker startIndex + p + 1. The image loader options are built once per
 * adapter, and the shared MessageView sticker loader is created here if it is not set yet.
 */
package com.dalvozo.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.universalimageloader.core.DisplayImageOptions;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.assist.ImageScaleType;
import com.dalvozo.util.StickerBitmapBackgroundLoader;
import com.dalvozo.views.MessageView;

public class EmojiGridAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Shared by all instances: the first constructor call computes the pixel size of 65 dp, and
	 * later instances reuse it.
	 */
	private static int sticker_size = 0;
	private Emoji emoji = null;
	DisplayImageOptions options;
	private int startIndex, lastIndex;

	public EmojiGridAdapter(Context context, Emoji emoji, int startIndex,
			int lastIndex) {
		this.mContext = context;
		this.emoji = emoji;
		if (sticker_size == 0)
			sticker_size = (int) GlobalFunc.getpixels(this.mContext, 65);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(null)
				.showImageOnFail(null).showImageOnLoading(null)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		if(MessageView.mStickerBitmapBackgroundLoader == null)
			MessageView.mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(context);

		this.startIndex = startIndex;
		this.lastIndex = lastIndex;
	}

	@Override
	public int getCount() {
		// Half-open range, so startIndex 16 and lastIndex 21 give 5 cells.
		return lastIndex - startIndex;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		parent.setBackgroundResource(R.color.transparent);
		// A recycled view is reused only if it is an ImageView; any other view is replaced with a
		// new one.
		if (convertView == null || !(convertView instanceof ImageView)) {
			imageView = new ImageView(mContext);
		} else
			imageView = (ImageView) convertView;

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				sticker_size, sticker_size);

		imageView.setLayoutParams(param);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if (emoji != null) {
			String uri = null;
			try {
				// Example: category "cat" with startIndex 8 and position 2 gives
				// STICKER_DIR_PATH_IL + "cat/11.png".
				uri = GlobalConstrants.STICKER_DIR_PATH_IL + emoji.category
						+ "/" + String.valueOf(startIndex + position + 1)
						+ ".png";
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (uri != null)
				ImageLoader.getInstance().displayImage(uri, imageView,
						options);
		}

		return imageView;
	}

}
