/*
 * Exercises calling through the main tab screen after a fresh registration. It covers dialling
 * out, answering and declining incoming calls, the history filters and clearing, the fragment call
 * log and the boot receiver. The SipEngine singleton plays the remote side by answering, hanging
 * up or delivering calls, and AmsipService's call list shows the app's view of them. The history
 * filters are ActionBarSherlock action views whose menu items are private fields of the activity,
 * so fieldOf reaches them by reflection.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.amsip.AmsipCall;
import com.dalvozo.R;
import com.dalvozo.World;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SipEngine;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	private MainTabNavigationActivity main;

	@Before
	public void setUp() throws Exception {
		World.start();
		// The main screen is built from the intent that registration ends with, so it starts as it
		// would after a real first run.
		main = Robolectric.buildActivity(MainTabNavigationActivity.class, World.register("99112233", "Ada")).setup().get();
		World.layout(main);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private ListView history() {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
		World.layout(main);
		((TextView) ((com.actionbarsherlock.view.MenuItem) fieldOf("mHistoryAllMenuItem")).getActionView()
				.findViewById(R.id.txtHistoryAll)).performClick();
		World.layout(main);
		return (ListView) main.findViewById(R.id.ListView_calllogs);
	}

	private Object fieldOf(String name) {
		try {
			return World.field(main, name);
		} catch (Exception e) {
			// Reflection failures become assertion errors, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	private static AmsipCall onlyCall() {
		// get(0) fails on an empty list, so callers use this only while a call exists.
		return AmsipService.getService().getCalls().get(0);
	}

	@Test
	public void outgoingCallFromTheDialPadIsShownAndLogged() throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
		World.layout(main);
		((EditText) main.findViewById(R.id.edtNumber)).setText("97655556666");
		main.findViewById(R.id.btnCall).performClick();
		World.layout(main);
		// The call button opens CallingProcessActivity with call_from set to 'start', and the test
		// builds that screen from the recorded intent.
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals(CallingProcessActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("start", screen.getStringExtra("call_from"));

		CallingProcessActivity calling = Robolectric.buildActivity(CallingProcessActivity.class, screen).setup().get();
		assertEquals("97655556666", ((TextView) calling.findViewById(R.id.txtNumber)).getText().toString());
		// The remote side answers the call the service created, found by its cid; the state text
		// then reads connected.
		SipEngine.getInstance().remoteAnswer(onlyCall().cid);
		World.layout(calling);
		assertEquals(calling.getString(R.string.call_connected), ((TextView) calling.findViewById(R.id.txtState)).getText().toString());
		calling.findViewById(R.id.btnHangup).performClick();
		World.layout(calling);
		assertTrue(calling.isFinishing());

		ListView log = history();
		// The finished call is the only history row, and it shows the dialled number.
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("97655556666", ((TextView) World.row(log, 0).findViewById(R.id.clitem_aor)).getText().toString());

		// Once the call's transactions are past, the engine's outgoing wake lock is held as long as it asks.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(40, java.util.concurrent.TimeUnit.SECONDS);
		// A 5000 ms acquire followed by 2 s of looper time is still inside its timeout, so the
		// lock must be held.
		com.beldanix.amsip.AmsipWakeLock.acquireOutgoingWakeLock(5000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
		// The lock is a private static field, so it is read with null as the instance.
		java.lang.reflect.Field lock = com.beldanix.amsip.AmsipWakeLock.class.getDeclaredField("mOutgoingWakeLock");
		lock.setAccessible(true);
		assertTrue(((android.os.PowerManager.WakeLock) lock.get(null)).isHeld());
	}

	private ActivityPopup ring(String from) {
		// The app starts ActivityPopup from the application, so the intent is read from the
		// application's shadow rather than an activity's.
		SipEngine.getInstance().deliverIncomingCall(from);
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityPopup.class.getName(), popup.getComponent().getClassName());
		ActivityPopup screen = Robolectric.buildActivity(ActivityPopup.class, popup).setup().get();
		World.layout(screen);
		return screen;
	}

	private static void touchPad(ActivityPopup screen, float xFraction) {
		View pad = screen.findViewById(R.id.glow_pad_view);
		// A single ACTION_UP at height 10 and a given fraction of the pad's width. In these tests
		// 0.75 declines the call and 0.25 answers it.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad.getWidth() * xFraction, 10, 0));
	}

	@Test
	public void incomingCallIsAnsweredOrDeclinedAsMissed() throws Exception {
		ActivityPopup screen = ring("97677778888");
		assertEquals("97677778888", ((TextView) screen.findViewById(R.id.txtCaller)).getText().toString());
		touchPad(screen, 0.75f);
		assertTrue(screen.isFinishing());
		// Declining removes the call from the service at once.
		assertTrue(AmsipService.getService().getCalls().isEmpty());

		screen = ring("97699990000");
		touchPad(screen, 0.25f);
		assertEquals(AmsipCall.STATE_CONNECTED, onlyCall().mState);
		// Answering opens the calling screen, and the remote hangup then ends the call so it is
		// logged.
		assertEquals(CallingProcessActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		SipEngine.getInstance().remoteHangup(onlyCall().cid);

		ListView log = history();
		// Both calls are logged; the missed filter then keeps only the declined one.
		assertEquals(2, log.getAdapter().getCount());
		((TextView) ((com.actionbarsherlock.view.MenuItem) fieldOf("mHistoryMissedMenuItem")).getActionView()
				.findViewById(R.id.txtHistoryMissed)).performClick();
		World.layout(main);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("97677778888", ((TextView) World.row(log, 0).findViewById(R.id.clitem_aor)).getText().toString());
	}

	@Test
	public void historyRowCallsBackAndClearEmptiesTheLog() throws Exception {
		ring("97611112222");
		SipEngine.getInstance().remoteHangup(onlyCall().cid);
		ListView log = history();
		// Clicking a row opens a confirmation dialog showing the number, and its positive button
		// dials that number back.
		log.performItemClick(World.row(log, 0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("97611112222", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		World.layout(main);
		// The new call's remote URI is built from the number and the server host.
		assertEquals("<sip:97611112222@203.0.113.10>", onlyCall().mRemoteUri);
		SipEngine.getInstance().remoteHangup(onlyCall().cid);

		((TextView) ((com.actionbarsherlock.view.MenuItem) fieldOf("mHistoryClearMenuItem")).getActionView()
				.findViewById(R.id.txtHistoryClear)).performClick();
		World.layout(main);
		// Clearing empties the same ListView, whose adapter is refreshed in place.
		assertEquals(0, log.getAdapter().getCount());
	}

	@Test
	public void theFrameworkCallLogScreenListsAndDeletesCalls() throws Exception {
		ring("97611112222");
		SipEngine.getInstance().remoteHangup(onlyCall().cid);
		FragmentCallLog fragment = new FragmentCallLog();
		// commitNow attaches the fragment synchronously, so its view exists on the next line.
		main.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView log = (ListView) fragment.getView().findViewById(R.id.ListView_calllogs);
		assertEquals(1, log.getAdapter().getCount());
		// The delete action is invoked directly, with a RoboMenuItem carrying its id.
		fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_deletecalllogs));
		assertEquals(0, log.getAdapter().getCount());
	}

	@Test
	public void bootStartsTheSipServiceOnlyWhenAutoStartIsOn() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Without key_autostart in the default preferences, boot starts no service. Once it is
		// true, AmsipService is started.
		assertNull(shadowOf(app).getNextStartedService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_autostart", true).commit();
		new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AmsipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
