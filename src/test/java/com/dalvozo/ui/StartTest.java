/*
 * Checks what the app does at start: which next screen the launcher picks from the stored step,
 * the tutorial pager and its indicator, the terms page, and the passcode lock when the app returns
 * from another app. Unlike the other screen tests it never calls World.start, so the launcher runs
 * with whatever step is stored, none in a fresh test. topTaskIs is package-private so that
 * SettingsTest can fake the foreground task the same way.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.views.CirclePageIndicator;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private static Intent launch() {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher only routes: it must finish itself and leave one started intent behind.
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void newUserSeesTheTutorialAndSwipingMovesTheIndicator() throws Exception {
		Intent next = launch();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
		// The tutorial hides the action bar.
		assertFalse(tutorial.getSupportActionBar().isShowing());
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		// The tutorial has five pages.
		assertEquals(5, pager.getAdapter().getCount());

		CirclePageIndicator indicator = (CirclePageIndicator) tutorial.findViewById(R.id.pagerIndicator);
		// snapPage is a private field of CirclePageIndicator, so it is read by reflection;
		// renaming it breaks this test at getDeclaredField.
		Field snapPage = CirclePageIndicator.class.getDeclaredField("snapPage");
		snapPage.setAccessible(true);
		assertEquals(0, snapPage.getInt(indicator));
		pager.setCurrentItem(3);
		// Page-change work may be posted to the main looper, so idling runs it before the
		// indicator is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, snapPage.getInt(indicator));
	}

	@Test
	public void registeredUserGoesToTheMainScreen() {
		// With the step at STEP_MAIN the launcher skips the tutorial and registration.
		mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_MAIN);
		assertEquals("com.dalvozo.ui.MainTabNavigationActivity", launch().getComponent().getClassName());
	}

	@Test
	public void termsOfServiceLoadsTheTermsPageUnderTheServerSetting() {
		// The tutorial is built with no launcher intent, which is enough to reach the terms
		// button.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.findViewById(R.id.btnTermsOfService).performClick();
		Intent next = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(TermsofServiceActivity.class.getName(), next.getComponent().getClassName());

		TermsofServiceActivity terms = Robolectric.buildActivity(TermsofServiceActivity.class, next).setup().get();
		WebView page = (WebView) terms.findViewById(R.id.webView);
		// The expected URL is the dalvozo.server base plus a fixed path ending in terms_mn.htm.
		assertEquals(System.getProperty("dalvozo.server") + "/SECRET_PATH_PLACEHOLDER/terms_mn.htm",
				shadowOf(page).getLastLoadedUrl());
	}

	static void topTaskIs(String packageName) {
		// Replaces the task list the shadowed ActivityManager reports with a single task whose top
		// activity is in the given package.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Top");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@Test
	public void returningFromTheBackgroundAsksForThePasscode() {
		// The passcode is stored directly in mPref rather than through the passcode screen.
		mPref.putInt(GlobalConstrants.hasPasscode, 1);
		mPref.putString(GlobalConstrants.Passcode, "2468");
		TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class).setup().get();

		// Focus lost to a screen of this app, then back: no lock.
		topTaskIs("com.dalvozo");
		// Focus is lost and regained with the app's own package on top both times, so no lock
		// screen may start.
		screen.onWindowFocusChanged(false);
		screen.onWindowFocusChanged(true);
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Focus lost to another app, then back: the lock asks for the passcode.
		topTaskIs("com.other.app");
		// The top task is switched to another package before focus is lost and back before it is
		// regained.
		screen.onWindowFocusChanged(false);
		topTaskIs("com.dalvozo");
		screen.onWindowFocusChanged(true);
		Intent lock = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PasscodeActivity.class.getName(), lock.getComponent().getClassName());
		// The CheckPasscode extra marks this as checking an existing code; SettingsTest starts the
		// same screen without it to set a code.
		assertTrue(lock.getBooleanExtra("CheckPasscode", false));

		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, lock).setup().get();
		EditText code = (EditText) passcode.findViewById(R.id.edtPasscode);
		code.setText("1111");
		passcode.findViewById(R.id.btnOk).performClick();
		// A wrong code keeps the screen open and shows passcode_wrong.
		assertFalse(passcode.isFinishing());
		assertEquals(passcode.getString(R.string.passcode_wrong), ShadowToast.getTextOfLatestToast());

		code.setText("2468");
		passcode.findViewById(R.id.btnOk).performClick();
		// The right code finishes the screen with RESULT_OK for the screen that started it.
		assertTrue(passcode.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
	}
}
