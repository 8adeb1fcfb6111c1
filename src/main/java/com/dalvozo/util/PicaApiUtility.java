/*
 * Makes blocking HTTP GETs to the web server through open(), which gives each connection
 * ten-second connect and read timeouts. checkUserIdExist reads the whole reply as a number, and
 * getPicaProfilePicture decodes the reply as an image. Both log any failure and return a fixed
 * value instead of throwing.
 */
package com.dalvozo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.global.GlobalConstrants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the app's web server. They block, so callers run them off the main thread.
 */
public class PicaApiUtility {

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection;
	}

	/** 0 when the user ID is free for this user; anything else when it is taken or not allowed. */
	public static int checkUserIdExist(String userId) {
		try {
			// The phone comes from stored preferences and is empty when none is stored; both
			// values are URL-encoded, so spaces or & cannot split the query.
			HttpURLConnection connection = open(GlobalConstrants.web_server_root + "checkuserid.php?userid="
					+ URLEncoder.encode(userId, "UTF-8") + "&phone="
					+ URLEncoder.encode(mPref.getString(GlobalConstrants.store_phone, ""), "UTF-8"));
			InputStream in = connection.getInputStream();
			try {
				// The \A delimiter makes next() return the whole body; an empty or non-numeric
				// body throws, and the catch turns that into -1.
				return Integer.parseInt(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().trim());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DebugConfig.error("PicaApiUtility", "checkUserIdExist", e);
			return -1;
		}
	}

	/**
	 * The profile photo of the user of phone at the given size ("medium"...), or null when there is
	 * none. Every caller passes cover false: the profile photo, not the cover image.
	 */
	public static Bitmap getPicaProfilePicture(Context context, String phone, String size, boolean cover) {
		try {
			HttpURLConnection connection = open(GlobalConstrants.PROFILE_IMAGE_DOWNLOAD_URL + "phone="
					+ URLEncoder.encode(phone, "UTF-8") + "&size=" + size);
			// Any status other than 200 gives null before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				// decodeStream gives null for a body that is not an image, and that null also
				// reaches the caller.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DebugConfig.error("PicaApiUtility", "getPicaProfilePicture", e);
			return null;
		}
	}
}
