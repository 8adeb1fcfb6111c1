/*
 * Shared harness for the Robolectric tests. start() resets process-wide state and the servers and
 * binds the SIP service. register() drives the two first-run screens, and the remaining methods
 * are helpers for private fields, window layout and waiting. Tests call start(), or freshProcess()
 * alone, in setup before touching any screen: it clears NotificationCenter observers, waits out
 * the last test's AsyncTasks and rebuilds the provider. The static web and chat fields hold the
 * current servers for tests to read. waitFor is the loop all asynchronous checks go through.
 */
package com.dalvozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import android.app.Application;
import android.content.ComponentName;

import com.dalvozo.ui.AmsipService;
import com.dalvozo.ui.AmsipServiceBinder;
import com.dalvozo.ui.CreateProfileActivity;
import com.dalvozo.ui.PicaTalkRegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.ChatServer;
import standin.WebServer;

/** The stand-in servers, fresh for a test, and the wait for the app's network callbacks. */
public class World {

	/**
	 * A cached pool creates threads on demand, so any number of AsyncTasks run at once. The cast
	 * exposes getActiveCount, which freshProcess polls.
	 */
	private static final java.util.concurrent.ThreadPoolExecutor TASKS =
			(java.util.concurrent.ThreadPoolExecutor) java.util.concurrent.Executors.newCachedThreadPool();
	/**
	 * Replaced on every start() call; null until the first one.
	 */
	public static WebServer web;
	public static ChatServer chat;

	/**
	 * Fresh stand-in servers, and the SIP service running as the host runs a started service
	 * (Robolectric starts none by itself), its binder handed to whoever binds to it.
	 */
	public static void start() throws Exception {
		// AsyncTasks run side by side, as on a device, so a task still running from an earlier
		// test cannot hold back this test's.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(TASKS);
		// A fresh process has no observers: screens of earlier tests, never destroyed, must not hear this one's events.
		((java.util.Map<?, ?>) field(com.dalvozo.app.NotificationCenter.getInstance(), "observers")).clear();
		// Runs before the servers are reset, so the last test's tasks get up to five seconds to
		// finish against the old servers and the old provider.
		freshProcess();
		web = WebServer.startForSetting();
		chat = ChatServer.reset();
		// A service left by an earlier test gets its onDestroy before a new instance is created.
		if (AmsipService.getService() != null)
			AmsipService.getService().onDestroy();
		AmsipService service = Robolectric.buildService(AmsipService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric hands out no binder on its own. After this, any bindService for
		// AmsipService's component receives an AmsipServiceBinder wrapping this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AmsipService.class),
				new AmsipServiceBinder(service));
	}

	/**
	 * The last test's background tasks end first, and the Imps provider is made anew for this test's
	 * application: a task of the last test that reached the provider between the two tests had it
	 * made for the last application, whose database (the last test's messages) a fresh process
	 * would not see.
	 */
	public static void freshProcess() throws Exception {
		// Polls every 10 ms for at most 5000 ms. If tasks are still active at the deadline, the
		// loop simply stops and setup goes on.
		for (long end = System.currentTimeMillis() + 5000; TASKS.getActiveCount() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		Robolectric.setupContentProvider(com.dalvozo.app.im.provider.ImpsProvider.class, com.dalvozo.app.im.provider.Imps.AUTHORITY);
	}

	/** Registers a user as the first run does (phone, then profile); returns the screen it opens next. */
	public static Intent register(String number, String name) throws Exception {
		// Each screen is set up fresh. The intent the click starts is taken from the shadow,
		// because Robolectric never opens the next activity itself.
		PicaTalkRegisterActivity register = Robolectric.buildActivity(PicaTalkRegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.edtPhone)).setText(number);
		register.findViewById(R.id.btnNext).performClick();
		final CreateProfileActivity profile = Robolectric.buildActivity(CreateProfileActivity.class,
				shadowOf(register).getNextStartedActivity()).setup().get();
		((EditText) profile.findViewById(R.id.edtName)).setText(name);
		((EditText) profile.findViewById(R.id.edtEmail)).setText(name.toLowerCase() + "@mail.example");
		// The profile screen finishes asynchronously, so the wait pumps the main looper until it
		// is finishing. Only then is its next started activity read and returned.
		profile.findViewById(R.id.btnDone).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		});
		return shadowOf(profile).getNextStartedActivity();
	}

	/** A second account on the stand-ins, logged in to the chat server, that records what it receives. */
	public static ChatServer.Account peer(String phone, String nickname, final java.util.List<String[]> events) {
		ChatServer.Account account = chat.createAccount(phone, nickname);
		// Logs in with the password the server assigned. Every event the server pushes to this
		// account is appended, in order, to the caller's list.
		chat.login(phone, account.password, new ChatServer.Client() {
			public void onEvent(String[] event) {
				events.add(event);
			}
		});
		return account;
	}

	/** Lays the activity's window out at phone size, so pagers and lists create their rows. */
	public static void layout(Activity activity) {
		android.view.View decor = activity.getWindow().getDecorView();
		decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// Idling runs what measure and layout posted, such as adapter updates that create pager
		// pages and list rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static java.util.Map<String, String> stringMap(String[] pairs) {
		// Converts with the app's own GlobalFunc, so tests read query and reply arrays exactly as
		// the app does.
		return com.dalvozo.global.GlobalFunc.stringArrayToMap(pairs);
	}

	/** An item of the ActionBarSherlock menu that the activity built. */
	public static com.actionbarsherlock.view.MenuItem menuItem(Activity activity, int id) throws Exception {
		// ActionBarSherlock keeps the built menu in private fields: the activity's mSherlock holds
		// mMenu. Both are reached through field() and its superclass walk.
		Object menu = field(field(activity, "mSherlock"), "mMenu");
		return ((com.actionbarsherlock.view.Menu) menu).findItem(id);
	}

	/** Taps the menu item as the action bar does. */
	public static void clickMenuItem(Activity activity, int id) throws Exception {
		((android.view.MenuItem.OnMenuItemClickListener) menuItem(activity, id)).onMenuItemClick(null);
	}

	/** A field of an object, private ones too. */
	public static Object field(Object object, String name) throws Exception {
		// Walks from the runtime class up through every superclass, so fields declared on a base
		// activity are found. The nearest class declaring the name wins over same-named fields
		// further up.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** The row of the list at position, as its adapter draws it now. */
	public static android.view.View row(android.widget.AbsListView list, int position) {
		// Passing null as convertView makes the adapter build a new row on every call. The result
		// reflects the adapter's data now, not a row the list is showing.
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits until the list (filled by a loader or a request) has the number of rows. */
	public static void waitForRows(final android.widget.AbsListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each check lays the window out again, so a list that has just been filled also
				// creates rows. The list's context must be an Activity, or the cast fails.
				layout((Activity) list.getContext());
				// Exact equality: waiting for 2 rows when 3 arrive runs until the timeout.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
	}

	/** A content provider of the host (the system's contacts, its media store) that a test fills in. */
	public abstract static class HostProvider extends android.content.ContentProvider {
		/**
		 * Reports a successful start so the provider can be registered. Every other method answers
		 * with nothing, so a subclass overrides only the calls it serves.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * With this default, a subclass that does not override query returns no cursor at all.
		 */
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Runs the main looper until the condition holds; loopj and the stand-ins answer on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The ten seconds are wall-clock time from the first check, separate from the looper time
		// advanced below.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// fail throws an AssertionError, which ends the loop and the test.
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			// Advances the paused main looper by 100 ms, running messages that are due, including
			// delayed ones. The 10 ms sleep then gives other threads time to post their answers
			// before the next check.
			shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}
}
