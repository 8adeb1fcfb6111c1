/*
 * Groups stateless static helpers used across the screens. They cover toasts and the conversion
 * between query maps and the flat key/value arrays sent to the chat server. They also resolve the
 * package's launcher activity, convert dp to pixels, turn a content Uri into a file path and open
 * the location settings.
 */
package com.dalvozo.global;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class GlobalFunc {

	/** longDuration: true shows the toast for Toast.LENGTH_LONG. */
	public static void showToast(Context context, int resId, boolean longDuration) {
		showToast(context, context.getString(resId), longDuration);
	}

	public static void showToast(Context context, String text, boolean longDuration) {
		Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Flattens a query map to key0, value0, key1, value1, ... as the chat server reads it. */
	public static String[] mapToStringArray(Map<String, String> map) {
		// The array has two slots per entry and follows the map's iteration order, so a HashMap
		// gives no fixed key order: {a=1, b=2} gives [a, 1, b, 2] or [b, 2, a, 1].
		String[] array = new String[map.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			array[i++] = entry.getKey();
			array[i++] = entry.getValue();
		}
		return array;
	}

	/** The map of a reply; null when there was no reply. */
	public static Map<String, String> stringArrayToMap(String[] array) {
		if (array == null)
			return null;
		Map<String, String> map = new HashMap<String, String>();
		// The bound i + 1 < length drops an unpaired last element, so [a, 1, b] gives {a=1}. A
		// repeated key keeps its later value, and an empty array gives an empty map.
		for (int i = 0; i + 1 < array.length; i += 2)
			map.put(array[i], array[i + 1]);
		return map;
	}

	public static String getLauncherClassName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Returns the class of the first launcher activity found in this package, or null when
		// none resolves.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0))
			return new ComponentName(info.activityInfo.packageName, info.activityInfo.name).getClassName();
		return null;
	}

	public static long getCurrentUTCTime() {
		return System.currentTimeMillis();
	}

	public static float getpixels(Context context, float dp) {
		// For example, 10 dp on a display with density 2.0 gives 20.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A file Uri already carries the path; any other Uri is looked up in the provider's DATA
		// column.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			// A failing query or an empty cursor falls through to null, and finally closes the
			// cursor on every path.
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/** Opens the system location settings so the user can turn location on. */
	public static void enableLocation(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
