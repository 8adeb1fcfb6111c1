/*
 * Exercises the settings screens of a registered user: navigation from the settings list, alert
 * and tone choices, the privacy page, the passcode lock, logout and account deletion. setUp starts
 * World, registers a number through World.register and builds the main tab activity from the
 * intent it returns. It keeps that activity's controller, so later assertions can check whether
 * logout or the lock acted on that same main screen. Settings are checked where the app writes
 * them: mPref, the default shared preferences, and the provider settings table read through
 * providerSetting. The logout and delete tests first record a missed call, so they can show that
 * the call log gets emptied.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ActivityController<MainTabNavigationActivity> mainController;

	@Before
	public void setUp() throws Exception {
		World.start();
		// The controller is kept in a field rather than only the activity, so a test can reach the
		// same main screen instance after other screens have run.
		mainController = Robolectric.buildActivity(MainTabNavigationActivity.class, World.register("99112233", "Ada")).setup();
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void settingsOpensEachEntry() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// rows and targets are parallel arrays: row i must open targets[i], so a new entry has to
		// be added to both at the same position.
		int[] rows = { R.id.rowAlert, R.id.rowTones, R.id.rowPrivacy, R.id.rowPasscode, R.id.rowLogout, R.id.rowDelete };
		Class<?>[] targets = { AlertSettingActivity.class, TonesActivity.class, PrivacyActivity.class, PasscodeActivity.class,
				LogOutActivity.class, DeleteAccountActivity.class };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked only
			// against the activity that click started.
			assertEquals(targets[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// Auto start is a toggle rather than a screen. With false as the default, one click must
		// leave it true.
		settings.findViewById(R.id.rowAutoStart).performClick();
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("key_autostart", false));
	}

	private static String providerSetting(String name) {
		// Reads one value for provider 1 from the provider settings table, returning null when no
		// row matches; the cursor is closed before the method returns.
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.ProviderSettings.CONTENT_URI, new String[] { "value" },
				"provider=1 AND name=?", new String[] { name }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void alertTogglesAreKeptAndShownAgain() {
		AlertSettingActivity alerts = Robolectric.buildActivity(AlertSettingActivity.class).setup().get();
		// Vibrate starts out checked.
		assertEquals(View.VISIBLE, alerts.findViewById(R.id.btnCheck_vibrate).getVisibility());
		// One click on each row turns vibrate and sound off.
		alerts.findViewById(R.id.rlyt_vibrate).performClick();
		alerts.findViewById(R.id.rlyt_sound).performClick();
		assertEquals(View.VISIBLE, alerts.findViewById(R.id.btnUncheck_vibrate).getVisibility());
		// The default of 1 in the read means a missing key fails the check, so the click must have
		// written 0.
		assertEquals(0, mPref.getInt("alert_vibrate", 1));
		assertEquals("false", providerSetting(Imps.ProviderSettings.VIBRATE));
		// Sound off is stored as an empty ringtone value.
		assertEquals("", providerSetting(Imps.ProviderSettings.RINGTONE));

		// A new instance must read the stored choices back: both switched-off options show as
		// unchecked, while the enable option stays checked.
		AlertSettingActivity again = Robolectric.buildActivity(AlertSettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnUncheck_vibrate).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnUncheck_sound).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnCheck_enable).getVisibility());
		// Sound turned on again takes the chosen tone.
		mPref.putInt("tone_index", 1);
		again = Robolectric.buildActivity(AlertSettingActivity.class).setup().get();
		again.findViewById(R.id.rlyt_sound).performClick();
		// With tone_index 1 the ringtone ends in t2, so the index counts from 0.
		assertTrue(providerSetting(Imps.ProviderSettings.RINGTONE).endsWith("/raw/t2"));
	}

	@Test
	public void tonesPreviewAndSaveTheChosenTone() throws Exception {
		// Every media source is reported as 300 ms long with no preparation delay, so
		// Robolectric's MediaPlayer can prepare and play the previewed tone.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		TonesActivity tones = Robolectric.buildActivity(TonesActivity.class).setup().get();
		// Layout is forced so the list creates row views that World.row can return.
		World.layout(tones);
		ListView list = (ListView) tones.findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		// Clicking row 1 starts a preview. The player sits in the private field mediaPlayer, which
		// World.field reads.
		list.performItemClick(World.row(list, 1), 1, 1);
		assertTrue(((android.media.MediaPlayer) World.field(tones, "mediaPlayer")).isPlaying());
		// Only the OK action saves: index 1 is stored, the ringtone points at t2, and the screen
		// finishes.
		World.clickMenuItem(tones, R.id.action_ok);
		assertEquals(1, mPref.getInt("tone_index", 0));
		assertTrue(providerSetting(Imps.ProviderSettings.RINGTONE).endsWith("/raw/t2"));
		assertTrue(tones.isFinishing());
	}

	@Test
	public void privacyLoadsThePageOfTheLanguageOrTheEventHelp() {
		// The locale en picks the page suffix: privacy_en.htm by default, and eventhelp_en.htm
		// with the event extra.
		mPref.putString("app_locale", "en");
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/privacy_en.htm"));
		PrivacyActivity help = Robolectric.buildActivity(PrivacyActivity.class, new Intent().putExtra("event", "event")).setup().get();
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/eventhelp_en.htm"));
	}

	@Test
	public void passcodeSetInSettingsLocksTheApp() throws Exception {
		PasscodeActivity set = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
		((EditText) set.findViewById(R.id.edtPasscode)).setText("4321");
		set.findViewById(R.id.btnOk).performClick();
		// Saving a passcode stores hasPasscode as 1.
		assertEquals(1, mPref.getInt(GlobalConstrants.hasPasscode, 0));
		MainTabNavigationActivity main = mainController.get();
		// Focus is lost while another package is on top and regained with the app's own package on
		// top. The top task set before each focus change decides the case, so the order of these
		// calls matters.
		StartTest.topTaskIs("com.other.app");
		main.onWindowFocusChanged(false);
		StartTest.topTaskIs("com.dalvozo");
		main.onWindowFocusChanged(true);
		// The lock is started for a result, so it is read from the for-result queue.
		assertEquals(PasscodeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** A call that came in and was not answered: the call log has a row. */
	private static void missACall() {
		// An incoming call from another number is hung up by the remote side before anyone
		// answers, which must leave exactly one call log row.
		standin.SipEngine.getInstance().deliverIncomingCall("97677778888");
		standin.SipEngine.getInstance().remoteHangup(AmsipService.getService().getCalls().get(0).cid);
		assertEquals(1, callLogRows());
	}

	private static int callLogRows() {
		// Counts rows through the app's own call log DB. The cursor and the DB are both closed, so
		// repeated counts in one test leave nothing open.
		CallLogDB db = new CallLogDB(ImApp.getInstance()).open();
		android.database.Cursor c = db.fetchAllCallLog();
		int rows = c.getCount();
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void logOutClosesTheMainScreenClearsTheDataAndRestartsAtTheTutorial() throws Exception {
		missACall();
		final LogOutActivity logout = Robolectric.buildActivity(LogOutActivity.class).setup().get();
		// The logout action stays hidden until the selection row is clicked.
		assertFalse(World.menuItem(logout, R.id.action_logout).isVisible());
		logout.findViewById(R.id.layoutSelect).performClick();
		assertTrue(World.menuItem(logout, R.id.action_logout).isVisible());
		World.clickMenuItem(logout, R.id.action_logout);
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logout.isFinishing();
			}
		});
		// Logout must also finish the main screen built in setUp, reset the step to 0 and empty
		// the call log.
		assertTrue(mainController.get().isFinishing());
		assertEquals(0, mPref.getInt(GlobalConstrants.store_step, 0));
		assertEquals(0, callLogRows());
		// The restart is read from the next scheduled alarm's PendingIntent. Its saved intent is
		// fed to a new launcher, which with the step at 0 must open the tutorial.
		AlarmManager alarms = (AlarmManager) logout.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		android.app.Activity launcher = Robolectric.buildActivity(LauncherActivity.class, restart).setup().get();
		assertEquals(TutorialActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteAccountRemovesItOnTheServerOrKeepsTheDataWhenRefused() throws Exception {
		// The account is read before deletion so its phone and password can be used afterwards.
		standin.ChatServer.Account me = World.chat.getAccount("97699112233");
		missACall();
		DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
		// Logging the account out on the chat server makes the first delete attempt fail. The
		// failure toast shows, and the step stays at STEP_MAIN, which shows that local data was
		// kept.
		World.chat.logout(me.phone);
		delete.findViewById(R.id.btn_submit).performClick();
		assertEquals(delete.getString(R.string.del_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(GlobalConstrants.STEP_MAIN, mPref.getInt(GlobalConstrants.store_step, 0));

		// The service is stopped and a connection is created again before the second attempt,
		// which must go through.
		ImApp.getInstance().stopService();
		ImApp.getInstance().createConnection(1, 1);
		delete.findViewById(R.id.btn_submit).performClick();
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(delete.getString(R.string.deletedAccount), ((TextView) done.findViewById(R.id.msgcontent)).getText().toString());
		// The account must be gone from the chat server, and logging in with its old password must
		// fail.
		assertNull(World.chat.getAccount(me.phone));
		assertFalse(World.chat.login(me.phone, me.password, null));
		// Back leaves the confirmation dialog open. Only after OK are the step and the call log
		// checked as cleared.
		done.onBackPressed();
		assertTrue(done.isShowing());
		done.findViewById(R.id.btn_ok).performClick();
		assertEquals(0, mPref.getInt(GlobalConstrants.store_step, 0));
		assertEquals(0, callLogRows());
	}
}
