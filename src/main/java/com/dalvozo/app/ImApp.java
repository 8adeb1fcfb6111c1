/*
 * The process-wide application object. onCreate sets the static instance, opens PrefUtil,
 * initialises the image loader and the theme, and builds the avatar display options; it then
 * reconnects the saved account when both stored ids are positive. Chat connections live in a map
 * keyed by provider id. createConnection adds to that map and logs in, and checkFirstSetting,
 * sync_phone and stopService all work on it. A successful login is broadcast to Handlers
 * registered per event code, while server settings land in public fields and NotificationCenter
 * posts tell the screens. Downloads run on their own threads and write under GlobalConstrants
 * folders, and a locked set tracks the sticker downloads in progress.
 */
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
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.universalimageloader.core.DisplayImageOptions;
import com.dalvozo.util.EncDecDes;
import com.dalvozo.util.SynchronizeContactsListener;
import com.facebook.Session;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.dalvozo.PrefUtil;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.global.GlobalVariable;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.provider.ImpsProvider;
import com.dalvozo.app.im.service.ImConnectionAdapter;
import com.dalvozo.ui.CallLogDB;
import com.dalvozo.ui.LauncherActivity;
import com.dalvozo.ui.MainTabNavigationActivity;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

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

	/**
	 * The key for getTracker; one Tracker per value is created on first request and then reused.
	 */
	public enum TrackerName {
		GLOBAL_TRACKER
	}

	/**
	 * Set in onCreate, so getInstance returns null before the application object has been created.
	 */
	private static ImApp instance;

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Caches theme drawables by key, including null results, so a missing file is not looked up
	 * again. initApplicationUI clears it when the theme name changes.
	 */
	private final HashMap<String, Drawable> themeDrawables = new HashMap<String, Drawable>();
	/**
	 * An empty name means no theme, and themeFile then returns null for every key.
	 */
	private String themeName = "";
	/**
	 * Keyed by provider id, so a second createConnection for the same provider takes the first
	 * one's place in the map.
	 */
	private final HashMap<Long, ImConnectionAdapter> connections = new HashMap<Long, ImConnectionAdapter>();
	/**
	 * Maps each event code to the Handlers registered for it. It is only touched inside methods
	 * synchronized on this object.
	 */
	private final HashMap<Integer, ArrayList<Handler>> eventHandlers = new HashMap<Integer, ArrayList<Handler>>();
	/** The open profile of the user's student group (StudentEventHomeActivity), while one is open. */
	private Activity sEventGroupProfileActivity;
	/**
	 * Holds "category/sticker" keys for sticker downloads in progress. Every access holds this
	 * object's lock.
	 */
	private final java.util.HashSet<String> stickerDownloads = new java.util.HashSet<String>();

	/**
	 * Built in onCreate; these are null until then.
	 */
	public DisplayImageOptions avatar_imageloader_options;
	public DisplayImageOptions user_photo_options;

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
		// Preferences must be open before anything reads them, including initApplicationUI just
		// below and the account-id lookup at the end of this method.
		PrefUtil.init(this);
		// Initialises the shared image loader with the app's configuration before any screen asks
		// it for an image.
		ImageLoader.getInstance().init(com.dalvozo.universalimageloader.core.ImageLoader.configuration(this));
		initApplicationUI();
		// Avatars show the unknown-avatar picture while loading, for an empty URI and on failure,
		// and they are cached in memory and on disk.
		avatar_imageloader_options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pica_avatar_unknown)
				.showImageOnLoading(R.drawable.pica_avatar_unknown).showImageOnFail(R.drawable.pica_avatar_unknown)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// User photos clear their view before loading and have no loading placeholder. They do not
		// enable memory or disk caching, so the builder's defaults apply.
		user_photo_options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pica_avatar_unknown)
				.showImageOnFail(R.drawable.pica_avatar_unknown).resetViewBeforeLoading(true).build();
		// A default of -1 means no saved account; both ids must be positive before a reconnect is
		// tried.
		long providerId = mPref.getLong(GlobalConstrants.store_picaProviderId, -1);
		long accountId = mPref.getLong(GlobalConstrants.store_picaAccountId, -1);
		if (providerId > 0 && accountId > 0)
			createConnection(providerId, accountId);
	}

	/** The connection of the account, logged in to the chat server if it can be. */
	public IImConnection createConnection(long providerId, long accountId) {
		// The connection is stored before login, so getConnection finds it even when the login
		// fails.
		ImConnectionAdapter connection = new ImConnectionAdapter(this, providerId, accountId);
		connections.put(providerId, connection);
		// Only a successful login broadcasts EVENT_SERVICE_CONNECTED; the connection is returned
		// either way.
		if (connection.login())
			broadcastEvent(EVENT_SERVICE_CONNECTED);
		return connection;
	}

	public IImConnection getConnection(long providerId) {
		return connections.get(providerId);
	}

	/**
	 * Returns true when any stored connection is logged in, and false when the map is empty.
	 */
	public boolean isServerLogined() {
		for (ImConnectionAdapter connection : connections.values())
			if (connection.isLoggedIn())
				return true;
		return false;
	}

	/**
	 * Asks the chat server for the app's settings: the API key, the current version, the news
	 * stamps and the event and promotion switches (90004 tells the More tab).
	 */
	public void checkFirstSetting() {
		// Only the first logged-in connection is used, and the method returns after it. If none is
		// logged in, no field changes.
		for (ImConnectionAdapter connection : connections.values()) {
			if (!connection.isLoggedIn())
				continue;
			try {
				// The query array alternates keys and values (class=setting, cmd=first_setting),
				// and stringArrayToMap turns the reply back into a map.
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
				// Only the exact text "true" turns a switch on; a missing key or any other value
				// sets it false.
				useEvent = "true".equals(s.get("useEvent"));
				usePromotion = "true".equals(s.get("usePromotion"));
				api_key = s.get("api_key");
				// The post comes after every field is assigned, so observers read the whole new
				// setting. It is delivered on the main thread.
				NotificationCenter.getInstance().postNotificationName(90004);
			} catch (RemoteException e) {
				// A RemoteException can only come from the query, which runs before any
				// assignment, so the fields keep their previous values.
				DebugConfig.error("ImApp", "first setting", e);
			}
			return;
		}
	}

	private static long parseLong(String value) {
		// null or empty gives 0 and "42" gives 42. Any other non-numeric text throws
		// NumberFormatException to the caller.
		return value == null || value.length() == 0 ? 0 : Long.parseLong(value);
	}

	/**
	 * Lists are created the first time a code is used. The same handler can be added twice, and it
	 * then receives each event twice.
	 */
	public synchronized void registerForBroadcastEvent(int what, Handler handler) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers == null) {
			handlers = new ArrayList<Handler>();
			eventHandlers.put(what, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * ArrayList.remove takes out only the first occurrence of the handler.
	 */
	public synchronized void unregisterForBroadcastEvent(int what, Handler handler) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers != null)
			handlers.remove(handler);
	}

	/**
	 * Runs under this object's lock. Each handler gets an empty Message whose what is the event
	 * code, and it is handled on that handler's own looper.
	 */
	private synchronized void broadcastEvent(int what) {
		ArrayList<Handler> handlers = eventHandlers.get(what);
		if (handlers != null)
			for (Handler handler : handlers)
				handler.sendEmptyMessage(what);
	}

	/** Logs every account out of the chat server. */
	public void stopService() {
		// Every connection is logged out; then the map is emptied and the API key is dropped, so
		// isServerLogined returns false afterwards.
		for (ImConnectionAdapter connection : connections.values())
			connection.logout();
		connections.clear();
		api_key = null;
	}

	/** Forgets the preferences and deletes the app's files. */
	public void clearApplicationData() {
		// Both the app's own preference file and the default shared preferences are emptied
		// synchronously.
		PrefUtil.clear();
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		// Only the contents are removed; the files and cache directories themselves stay.
		deleteContents(getFilesDir());
		deleteContents(getCacheDir());
	}

	/**
	 * Deletes depth first, so a folder's children go before the folder itself. For a plain file
	 * listFiles returns null, which ends the recursion.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
	}

	/**
	 * Empties the IM provider's tables and the call log. CallLogDB has to be opened before
	 * deleteAll and is closed afterwards.
	 */
	public void truncateDatabase() {
		ImpsProvider.truncate(this);
		CallLogDB callLog = new CallLogDB(this).open();
		callLog.deleteAll();
		callLog.close();
	}

	/** Closes the app's screens and starts it again from the launcher a moment later. */
	public void restartAppSoon(Activity activity) {
		// NEW_TASK together with CLEAR_TASK starts the launcher in a fresh task.
		Intent intent = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT replaces any pending restart intent with this one.
		PendingIntent restart = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 500, restart);
		// The alarm is set before finishAffinity closes this task's activities, so the launcher
		// comes back about 500 ms later by wall-clock time.
		activity.finishAffinity();
	}

	/**
	 * Runs immediately when already on the main thread; otherwise it is posted to the main looper.
	 */
	public void RunOnUIThread(Runnable runnable) {
		AndroidUtility.RunOnUIThread(runnable);
	}

	public void RunOnUIThread(Runnable runnable, long delay) {
		AndroidUtility.RunOnUIThread(runnable, delay);
	}

	public Activity getSEventGroupProfileActiviy() {
		return sEventGroupProfileActivity;
	}

	public void setSEventGroupProfileActivity(Activity activity) {
		sEventGroupProfileActivity = activity;
	}

	/** The newest location that a location provider knows, or null. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Keeps the fix with the latest time among the enabled providers. A provider refused for
		// lack of permission is logged and skipped, so the result can be null.
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				DebugConfig.error("ImApp", "location " + provider, e);
			}
		}
		return best;
	}

	/**
	 * Returns false when there is no active network.
	 */
	public boolean isNetworkAvailableAndConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void setMyTypeFace(TextView view) {
		view.setTypeface(Typeface.SANS_SERIF);
	}

	/**
	 * Creates the parent folders, then copies the whole stream. Once the output file is open, both
	 * streams are closed however the copy ends.
	 */
	private static void copy(InputStream in, File to) throws IOException {
		to.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(to);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Fetches the file of a received message (url) into the app's media folders; its row then shows
	 * the local file.
	 */
	public void downloadHandler(final String packetId, final String url, final String contentType, String address,
			String nickname, String thumbPath) {
		new Thread(new Runnable() {
			public void run() {
				String dir = contentType.startsWith("image") ? GlobalConstrants.IMAGE_DIR_PATH
						: contentType.startsWith("audio") ? GlobalConstrants.AUDIO_DIR_PATH
								: contentType.startsWith("video") ? GlobalConstrants.MOVIE_DIR_PATH : GlobalConstrants.LOCAL_MEDIA_DIR_PATH;
				File file = new File(dir, EncDecDes.getInstance().generateFileName(url));
				try {
					copy(new URL(url).openStream(), file);
					ContentValues values = new ContentValues();
					values.put("body", file.getPath());
					// Only after a full copy does the message row with this packet id get the
					// local path as its body. Observers of 50010 are then notified.
					getContentResolver().update(Imps.Messages.CONTENT_URI, values, "packet_id=?", new String[] { packetId });
					NotificationCenter.getInstance().postNotificationName(50010);
				} catch (IOException e) {
					DebugConfig.error("ImApp", "download " + url, e);
				}
			}
		}).start();
	}

	/**
	 * Keys are category + "/" + sticker, the same form that the add method and the cleanup in
	 * downloadStickerHandler use.
	 */
	public synchronized boolean containDownloadStickerHandler(String category, String sticker) {
		return stickerDownloads.contains(category + "/" + sticker);
	}

	public synchronized void addDownloadStickerHandler(String category, String sticker) {
		stickerDownloads.add(category + "/" + sticker);
	}

	/** Fetches a sticker from the web server's store into the sticker folder. */
	public void downloadStickerHandler(final String category, final String sticker) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// category and index are appended as query parameters to STICKER_DOWNLOAD_URL.
					// The file is written as sticker.png in the folder STICKER_DIR_PATH +
					// category.
					copy(new URL(GlobalConstrants.STICKER_DOWNLOAD_URL + "category=" + category + "&index=" + sticker).openStream(),
							new File(GlobalConstrants.STICKER_DIR_PATH + category, sticker + ".png"));
					NotificationCenter.getInstance().postNotificationName(50010);
				} catch (IOException e) {
					DebugConfig.error("ImApp", "sticker " + category + "/" + sticker, e);
				} finally {
					// The key is removed after success and after failure alike, under the same
					// lock as the check and add methods, so the sticker can be requested again.
					synchronized (ImApp.this) {
						stickerDownloads.remove(category + "/" + sticker);
					}
				}
			}
		}).start();
	}

	/** Makes the phone's contacts that use the app friends of type phone. */
	public void sync_phone(Activity activity, SynchronizeContactsListener listener) {
		// The connection for the saved provider id. It is null when that account has no
		// connection, which leads to onFailed below.
		ImConnectionAdapter connection = connections.get(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			// With an empty prefix every number starts with it, so the numbers are only reduced to
			// digits.
			String prefix = mPref.getString(GlobalConstrants.store_phoneprefix, "");
			while (c.moveToNext()) {
				// A number saved without the country code is taken as one of the user's country.
				String number = c.getString(0).replaceAll("[^0-9]", "");
				// Example with prefix 44: "+44 7700 1234" becomes 4477001234 because it starts
				// with "+", while "07700 1234" becomes 44077001234.
				numbers.add(c.getString(0).trim().startsWith("+") || number.startsWith(prefix) ? number : prefix + number);
			}
			c.close();
		}
		try {
			// A missing connection is raised as a RemoteException, so both kinds of failure end in
			// onFailed.
			if (connection == null)
				throw new RemoteException("no connection");
			connection.syncPhoneNumbers(numbers);
			listener.onComplete();
		} catch (RemoteException e) {
			listener.onFailed();
		}
	}

	/** Facebook friends come only through an open Facebook session. */
	public void sync_facebook(Activity activity, Session session, SynchronizeContactsListener listener) {
		if (session == null || !session.isOpened())
			listener.onFailed();
	}

	/**
	 * The main screen opened (null: it closed). Reaching it installs the default sticker packs, the
	 * first time.
	 */
	public void setMainTabActiviy(MainTabNavigationActivity activity) {
		if (activity != null)
			activity.unzipDefaultStickers();
	}

	/** Takes up the theme that the preferences name now; a change drops the cached drawables. */
	public void initApplicationUI() {
		// Compared with the current name so that the drawable cache survives calls that keep the
		// same theme.
		String name = mPref.getString(GlobalConstrants.THEME_NAME, "");
		if (!name.equals(themeName)) {
			themeName = name;
			themeDrawables.clear();
		}
	}

	/**
	 * Stores the screen size in pixels into GlobalVariable, and the action bar height too when the
	 * theme defines actionBarSize. If the attribute does not resolve, titlebar_height keeps its
	 * old value.
	 */
	public static void initScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalVariable.screen_width = dm.widthPixels;
		GlobalVariable.screen_height = dm.heightPixels;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			GlobalVariable.titlebar_height = TypedValue.complexToDimensionPixelSize(tv.data, dm);
	}

	/**
	 * Example: with theme "blue", key "bg" and ".png", this looks for THEME_DIR_PATH +
	 * "blue"/bg.png. It returns null when there is no theme or the file is absent.
	 */
	private File themeFile(String key, String ext) {
		if (themeName.length() == 0)
			return null;
		File file = new File(GlobalConstrants.THEME_DIR_PATH + themeName, key + ext);
		return file.isFile() ? file : null;
	}

	/** useCache false gives a drawable of its own, whose bounds the caller may change. */
	public Drawable getThemeDrawable(String key, boolean useCache) {
		// containsKey is used rather than a null check, so a cached miss returns null without
		// touching the disk again.
		if (useCache && themeDrawables.containsKey(key))
			return themeDrawables.get(key);
		File file = themeFile(key, ".png");
		// createFromPath returns null for an image it cannot decode, and that null is cached just
		// like a missing file.
		Drawable d = file == null ? null : Drawable.createFromPath(file.getPath());
		if (useCache)
			themeDrawables.put(key, d);
		return d;
	}

	/**
	 * Delegates to getThemeDrawable, with the same caching rules.
	 */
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
				// Only the first line is read. For example "#ffffff " is trimmed and becomes a
				// single-colour list of white.
				return ColorStateList.valueOf(Color.parseColor(reader.readLine().trim()));
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// Any failure, such as an empty file (readLine returns null), bad colour text or an
			// I/O error, is logged and gives null.
			DebugConfig.error("ImApp", "theme colour " + key, e);
			return null;
		}
	}

	/**
	 * Creates one Tracker per name on first request, under this object's lock, so concurrent
	 * callers share it.
	 */
	public synchronized Tracker getTracker(TrackerName name) {
		Tracker tracker = trackers.get(name);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(name, tracker);
		}
		return tracker;
	}

	public void setNewLocale(Activity activity, String lang) {
		// The language is stored under LOCALE and made the JVM default. The application's
		// Resources and the activity's Resources are each updated with the new configuration.
		mPref.putString(GlobalConstrants.LOCALE, lang);
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}
}
