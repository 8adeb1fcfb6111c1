package com.dalvozo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalvozo.PrefUtil;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.global.GlobalVariable;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.provider.ImpsProvider;
import com.dalvozo.app.im.service.ImConnectionAdapter;
import com.dalvozo.ui.LauncherActivity;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
	private final HashMap<Long, ImConnectionAdapter> connections = new HashMap<Long, ImConnectionAdapter>();
	private final HashMap<Integer, ArrayList<Handler>> eventHandlers = new HashMap<Integer, ArrayList<Handler>>();
	private Activity mainTabActivity;

	/** Event for registerForBroadcastEvent: the connection to the chat server is up. */
	public static final int EVENT_SERVICE_CONNECTED = 100;

	// Set by the chat server after login (checkFirstSetting).
	public String api_key;
	public String versionName;
	public String versionCode;
	public String apkUrl;
	public String appPolicy;
	public boolean showUpdateDialog = true;
	public long last_notices_id;
	public long last_help_id;
	public long last_sticker_time;
	public long last_theme_time;
	public boolean existQuestion;
	public boolean useEvent;
	public boolean usePromotion;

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
		long providerId = mPref.getLong(GlobalConstrants.store_picaProviderId, -1);
		long accountId = mPref.getLong(GlobalConstrants.store_picaAccountId, -1);
		if (providerId > 0 && accountId > 0)
			createConnection(providerId, accountId);
	}

	/** The connection of the account, logged in to the chat server if it can be. */
	public IImConnection createConnection(long providerId, long accountId) {
		ImConnectionAdapter connection = new ImConnectionAdapter(getContentResolver(), providerId, accountId);
		connections.put(providerId, connection);
		if (connection.login())
			broadcastEvent(EVENT_SERVICE_CONNECTED);
		return connection;
	}

	public IImConnection getConnection(long providerId) {
		return connections.get(providerId);
	}

	public boolean isServerLogined() {
		for (ImConnectionAdapter connection : connections.values())
			if (connection.isLoggedIn())
				return true;
		return false;
	}

	/** Asks the chat server for the app's settings: the API key, the current version and the news stamps. */
	public void checkFirstSetting() {
		for (ImConnectionAdapter connection : connections.values()) {
			if (!connection.isLoggedIn())
				continue;
			try {
				Map<String, String> s = GlobalFunc.stringArrayToMap(connection.getFindFriendManager()
						.setQueryForResult(new String[] { "class", "setting", "cmd", "first_setting" }));
				versionName = s.get("versionName");
				versionCode = s.get("versionCode");
				apkUrl = s.get("apkUrl");
				appPolicy = s.get("appPolicy");
				last_notices_id = parseLong(s.get("last_notices_id"));
				last_help_id = parseLong(s.get("last_help_id"));
				last_sticker_time = parseLong(s.get("last_sticker_time"));
				last_theme_time = parseLong(s.get("last_theme_time"));
				useEvent = "true".equals(s.get("useEvent"));
				usePromotion = "true".equals(s.get("usePromotion"));
				api_key = s.get("api_key");
			} catch (RemoteException e) {
				DebugConfig.error("ImApp", "first setting", e);
			}
			return;
		}
	}

	private static long parseLong(String value) {
		return value == null || value.length() == 0 ? 0 : Long.parseLong(value);
	}

	public synchronized void registerForBroadcastEvent(int what, Handler handler) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers == null) {
			handlers = new ArrayList<Handler>();
			eventHandlers.put(what, handlers);
		}
		handlers.add(handler);
	}

	public synchronized void unregisterForBroadcastEvent(int what, Handler handler) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers != null)
			handlers.remove(handler);
	}

	private synchronized void broadcastEvent(int what) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers != null)
			for (Handler handler : handlers)
				handler.sendEmptyMessage(what);
	}

	/** Logs every account out of the chat server. */
	public void stopService() {
		for (ImConnectionAdapter connection : connections.values())
			connection.logout();
		connections.clear();
		api_key = null;
	}

	/** Forgets the preferences and deletes the app's files. */
	public void clearApplicationData() {
		PrefUtil.clear();
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		deleteContents(getFilesDir());
		deleteContents(getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
	}

	public void truncateDatabase() {
		ImpsProvider.truncate(this);
	}

	/** Closes the app's screens and starts it again from the launcher a moment later. */
	public void restartAppSoon(Activity activity) {
		Intent intent = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent restart = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 500, restart);
		activity.finishAffinity();
	}

	/** The main screen while it is open (null when it closes). */
	public void setMainTabActiviy(Activity activity) {
		mainTabActivity = activity;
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
