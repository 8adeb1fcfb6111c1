/*
 * A static wrapper over one private SharedPreferences file. init stores the instance, and the
 * nested mPref reads and writes single values through it.
 */
package com.dalvozo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences. ImApp.onCreate opens them, so they can be read from any screen,
 * even in a field initialiser.
 */
public class PrefUtil {

	/**
	 * This is null until init runs, and every other method dereferences it, so any call before
	 * init throws NullPointerException.
	 */
	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getSharedPreferences("dalvozo_prefs", Context.MODE_PRIVATE);
	}

	/** Forgets every preference (the app's data is wiped). */
	public static void clear() {
		// commit writes synchronously, so the values are gone from storage by the time this
		// returns.
		prefs.edit().clear().commit();
	}

	public static class mPref {

		public static int getInt(String key, int defValue) {
			return prefs.getInt(key, defValue);
		}

		public static void putInt(String key, int value) {
			// Each put commits on its own, so the calling thread blocks until that write has
			// finished.
			prefs.edit().putInt(key, value).commit();
		}

		public static long getLong(String key, long defValue) {
			return prefs.getLong(key, defValue);
		}

		public static void putLong(String key, long value) {
			prefs.edit().putLong(key, value).commit();
		}

		public static String getString(String key, String defValue) {
			return prefs.getString(key, defValue);
		}

		public static void putString(String key, String value) {
			prefs.edit().putString(key, value).commit();
		}
	}
}
