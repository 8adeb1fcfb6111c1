package com.dalvozo.app;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalvozo.PrefUtil;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalVariable;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * The application: it opens the preferences and the image loader, and holds what every screen
 * reads from it.
 *
 * Themes: an installed theme is the folder THEME_DIR_PATH/&lt;pref theme_name&gt;/, holding
 * &lt;key&gt;.png for each drawable key and &lt;key&gt;.txt (a colour such as #ffffff) for each colour key.
 * A key the theme lacks, or no theme at all, gives null, and the screen uses its bundled look.
 */
public class ImApp extends Application {

	public enum TrackerName {
		GLOBAL_TRACKER
	}

	private static ImApp instance;

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	private final HashMap<String, Drawable> themeDrawables = new HashMap<String, Drawable>();
	private String themeName = "";

	public static ImApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PrefUtil.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		initApplicationUI();
	}

	/** Takes up the theme that the preferences name now; a change drops the cached drawables. */
	public void initApplicationUI() {
		String name = mPref.getString(GlobalConstrants.THEME_NAME, "");
		if (!name.equals(themeName)) {
			themeName = name;
			themeDrawables.clear();
		}
	}

	public static void initScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalVariable.screen_width = dm.widthPixels;
		GlobalVariable.screen_height = dm.heightPixels;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			GlobalVariable.titlebar_height = TypedValue.complexToDimensionPixelSize(tv.data, dm);
	}

	private File themeFile(String key, String ext) {
		if (themeName.length() == 0)
			return null;
		File file = new File(GlobalConstrants.THEME_DIR_PATH + themeName, key + ext);
		return file.isFile() ? file : null;
	}

	/** useCache false gives a drawable of its own, whose bounds the caller may change. */
	public Drawable getThemeDrawable(String key, boolean useCache) {
		if (useCache && themeDrawables.containsKey(key))
			return themeDrawables.get(key);
		File file = themeFile(key, ".png");
		Drawable d = file == null ? null : Drawable.createFromPath(file.getPath());
		if (useCache)
			themeDrawables.put(key, d);
		return d;
	}

	public Drawable getDrawable(String key, boolean useCache) {
		return getThemeDrawable(key, useCache);
	}

	public ColorStateList getThemeColorStateList(String key, boolean useCache) {
		File file = themeFile(key, ".txt");
		if (file == null)
			return null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return ColorStateList.valueOf(Color.parseColor(reader.readLine().trim()));
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			DebugConfig.error("ImApp", "theme colour " + key, e);
			return null;
		}
	}

	public synchronized Tracker getTracker(TrackerName name) {
		Tracker tracker = trackers.get(name);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(name, tracker);
		}
		return tracker;
	}

	public void setNewLocale(Activity activity, String lang) {
		mPref.putString(GlobalConstrants.LOCALE, lang);
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}
}
