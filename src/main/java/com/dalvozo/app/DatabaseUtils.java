/*
 * Reads and writes single columns of the user's profile through a ContentResolver on Imps.Profile.
 * Each getter queries one column and returns the first row's value as a string.
 */
package com.dalvozo.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.dalvozo.app.im.provider.Imps;

/**
 * The user's own profile, one row of Imps.Profile.
 */
public class DatabaseUtils {

	private static String getProfileValue(ContentResolver cr, String column) {
		Cursor c = cr.query(Imps.Profile.CONTENT_URI, new String[] { column }, null, null, null);
		try {
			// The result is null when the query returns no cursor or no rows. The finally block
			// closes the cursor on every path.
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public static void insertOrUpdateProfile(ContentResolver cr, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The update has no selection, so it changes every profile row. Only when it changes none
		// is a row inserted, with _id fixed at 1, so later calls update that row.
		if (cr.update(Imps.Profile.CONTENT_URI, values, null, null) == 0) {
			values.put("_id", 1);
			cr.insert(Imps.Profile.CONTENT_URI, values);
		}
	}

	public static String getUserNickName(ContentResolver cr) {
		return getProfileValue(cr, "nickname");
	}

	public static String getUserPhone(ContentResolver cr) {
		return getProfileValue(cr, "phone");
	}

	/** null: the user has no photo on the server. */
	public static String getUserPhotoHash(ContentResolver cr) {
		return getProfileValue(cr, "photo_hash");
	}

	public static String getUserId(ContentResolver cr) {
		return getProfileValue(cr, "user_id");
	}

	public static void insertOrUpdateUserRegion(ContentResolver cr, String region) {
		insertOrUpdateProfile(cr, "region", region);
	}
}
