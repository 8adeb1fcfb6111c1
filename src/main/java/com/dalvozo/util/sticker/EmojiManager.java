/*
 * Keeps one process-wide list of sticker categories, filled from the Stickers content provider and
 * looked up by category key or by list position. getInstance creates the single instance with the
 * first Context it is given, and later contexts are ignored. initEmojiList replaces the list with
 * the rows whose state is 1, in show_order order, and skips rows that lack a name or a category.
 */
package com.dalvozo.util.sticker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvozo.app.im.provider.Imps;

import java.util.ArrayList;
import java.util.List;

public class EmojiManager {
	private static EmojiManager mInstance = null;
	private Context mContext = null;
	private List<Emoji> mEmojiList = new ArrayList<Emoji>();

	private EmojiManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns the backing list itself, so changes made by callers change the manager's list.
	 */
	public List<Emoji> getEmojiList() {
		return mEmojiList;
	}

	/**
	 * Returns false, without adding, when a category with the same key is already listed. If the
	 * scan throws, the exception is printed and the emoji is still added.
	 */
	public boolean putEmoji(Emoji emoji) {
		try {
			for (int i = 0; i < mEmojiList.size(); i++) {
				Emoji emoji2 = mEmojiList.get(i);
				if (emoji2.category.equals(emoji.category))
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mEmojiList.add(emoji);

	}

	public static synchronized EmojiManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new EmojiManager(context);
		return mInstance;
	}

	public void clear() {
		mEmojiList.clear();
	}

	public void initEmojiList() {
		mEmojiList.clear();
		Uri.Builder builder = Imps.Stickers.CONTENT_URI.buildUpon();

		// only stickers with state 1, in display order
		Cursor cursor = mContext.getContentResolver().query(builder.build(),
				new String[] { "name", "category", "scount" },
				"state=?", new String[] { String.valueOf(1) }, "show_order");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String category = cursor.getString(1);
				int scount = cursor.getInt(2);

				if (name != null && category != null) {
					Emoji emoji = new Emoji();
					emoji.name = name;
					emoji.category = category;
					emoji.scount = scount;
					mEmojiList.add(emoji);
				}
			}

		}

		if (cursor != null)
			cursor.close();
	}

	/**
	 * Linear scan that skips null entries and returns the first entry whose category equals cat,
	 * or null when none matches.
	 */
	public Emoji getEmoji(String cat) {
		for (int i = 0; i < mEmojiList.size(); i++) {
			Emoji emoji = mEmojiList.get(i);
			if (emoji == null || emoji.category == null)
				continue;
			if (emoji.category.equals(cat))
				return emoji;
		}
		return null;
	}

	public Emoji getEmoji(int pos) {
		int size = mEmojiList.size();
		// A pos at or beyond the list size returns null.
		if (pos < size) {
			return mEmojiList.get(pos);
		}
		return null;
	}
}
