/*
 * Pages through one sticker category eight stickers at a time. Each page is a GridView backed by
 * an EmojiGridAdapter over that page's slice. Tapping a cell loads the sticker into a shared popup
 * and shows the popup near the grid: categories starting with "gif-" go through
 * StickerGifBackgroundLoader, the rest load as a PNG. Tapping the popup sends the sticker to
 * ChatRoomActivity as a message and closes the popup. The popup view, its image, its progress bar
 * and the loader options are built once in the constructor and shared by every page.
 */
package com.dalvozo.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.universalimageloader.core.DisplayImageOptions;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.assist.ImageScaleType;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;
import com.dalvozo.util.StickerGifBackgroundLoader;

public class EmojiPagerAdapter extends PagerAdapter {
	int nTouchState;
	Context mContext;

	LayoutInflater inflater;
	Emoji emoji;
	EditText mEditable;
	ImageView mEmoticonDetailView;
	View mPopView;
	PopupWindow mPopWindow;
	ProgressBar mPopProgressBar;
	/**
	 * Stickers per page; getCount and instantiateItem both slice by this value.
	 */
	private final int numPerPage = 8;
	DisplayImageOptions options ;

	public EmojiPagerAdapter(Context ctx, EditText editable, Emoji emoji) {
		mContext = ctx;
		mPopWindow = null;
		mPopView = null;
		mEditable = editable;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.emoji = emoji;
		mPopView = inflater.inflate(R.layout.chat_room_emoticon_popup_view,
				null);
		mEmoticonDetailView = (ImageView) mPopView.findViewById(R.id.imgView);
		mPopProgressBar = (ProgressBar)mPopView.findViewById(R.id.progressBar);
		mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives the popup a background drawable so that the outside-touch setting below can take
		// effect.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);

		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(null)
		.showImageOnFail(null).showImageOnLoading(null)
		.resetViewBeforeLoading(true).cacheOnDisk(true)
		.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.build();
	}

	@Override
	public void finishUpdate(ViewGroup collection) {
	}

	/**
	 * Does not call notifyDataSetChanged itself.
	 */
	public void setEmoji(Emoji emoji) {
		this.emoji = emoji;
	}

	/**
	 * View-based overload; when no category is set it adds no page and returns null.
	 */
	public Object instantiateItem(View collection, int position) {

		View view = null;
		if (emoji != null) {
			// Example: page 2 of a 21-sticker category gets start 16, and its end is clamped from
			// 24 to 21, giving 5 cells.
			int start = position * numPerPage;
			int end = (position + 1) * numPerPage;
			if (emoji != null && end > emoji.scount)
				end = emoji.scount;

			EmojiGridAdapter adapter = new EmojiGridAdapter(mContext, emoji, start, end);
			GridView gridview = (GridView) inflater.inflate(
					R.layout.emojigrid, null);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						final int position, long arg3) {
					// Gif categories pass the 1-based sticker number as a string to the animated
					// loader; all other categories load the PNG from the same path that
					// EmojiGridAdapter uses.
					if (emoji.category.startsWith("gif-")){
						StickerGifBackgroundLoader.getInstance().loadGif(mEmoticonDetailView, null, emoji.category,
								String.valueOf(start + position + 1), 0, 0, new ImageLoadingListener() {
									
									// The progress bar is visible only while the animated sticker
									// loads, and is hidden on completion, failure or cancellation.
									@Override
									public void onLoadingStarted(String arg0, View arg1) {
										mPopProgressBar.setVisibility(View.VISIBLE);
									}
									
									@Override
									public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
										mPopProgressBar.setVisibility(View.GONE);
									}
									
									@Override
									public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
										mPopProgressBar.setVisibility(View.GONE);
									}
									
									@Override
									public void onLoadingCancelled(String arg0, View arg1) {
										mPopProgressBar.setVisibility(View.GONE);
									}
									
						});
					}
					else{
						String uri = null;
						try {
							uri = GlobalConstrants.STICKER_DIR_PATH_IL + emoji.category + "/"
									+ String.valueOf(start + position + 1)
									+ ".png";
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (uri != null)
							ImageLoader.getInstance().displayImage(uri, mEmoticonDetailView,
									options);
					}

					try {
						// The single popup is closed first, so showing it again moves it to the
						// newly tapped cell.
						if (mPopWindow.isShowing())
							mPopWindow.dismiss();
						// The first cell anchors the popup on the grid itself, 5 px right and 310
						// dp up; any other cell anchors it on the tapped view, 30 dp left and 215
						// dp up.
						if (position == 0) {
							int height = (int) GlobalFunc.getpixels(
									mContext, 310);
							mPopWindow.showAsDropDown(parent, 5, -height);
						} else {
							int mx = (int) GlobalFunc.getpixels(
									mContext, 30);
							int my = (int) GlobalFunc.getpixels(
									mContext, 215);
							mPopWindow
									.showAsDropDown(view, -mx, -my);
						}
						// The click handler is replaced on each tap so that it captures this tap's
						// start and position. For example, category "cat" with start 8 and
						// position 2 sends "(sti_cat_11)". If mContext is not a ChatRoomActivity,
						// the cast throws and the exception is printed.
						mPopView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// sends the sticker as a "(sti_<category>_<index>)" message
									if (emoji != null)
										((ChatRoomActivity)mContext).sendMessage("(sti_"+emoji.category+"_"+
									 String.valueOf(start+position+1)+")");
									mPopWindow.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			// Returning false leaves touch events to the grid's normal handling.
			gridview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			view = gridview;
			((ViewPager) collection).addView(gridview);

		}
		return view;
	}

	@Override
	public void startUpdate(ViewGroup collection) {
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		((ViewPager) collection).removeView((ViewGroup) view);
	}

	@Override
	public int getCount() {
		if (emoji == null)
			return 0;
		else {
			// Rounds up: 21 stickers at eight per page give 3 pages, and 16 give 2.
			int scount = emoji.scount;
			if (scount % numPerPage == 0)
				return scount / numPerPage;
			else
				return scount / numPerPage + 1;
		}

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the GridView itself as the page key, so an identity comparison
		// is enough.
		return view == object;

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	public CharSequence getPageTitle(int position) {
		return null;
	}
}
