/*
 * Drives the sign-up flow through real activities under Robolectric and then checks what the flow
 * left behind in the World servers, the shared preferences and the content provider. The flow runs
 * from the launcher through the tutorial and the register screen to profile creation. Each test
 * starts World in setUp and destroys the ImageLoader singleton in tearDown, so no loader state
 * carries into the next test. Screens are chained by reading the intent the previous activity
 * started and building the next activity from it, so each screen gets the intent the app itself
 * built. The last test also calls the SIP web API directly, both through the app's utility with a
 * capturing handler and through plain HTTP requests to the base URL in the dalvozo.server system
 * property.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.util.SipWebAPIUtility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built, because the flow talks to World.chat and
		// World.web and the assertions read both afterwards.
		World.start();
	}

	@After
	public void tearDown() {
		// ImageLoader is a process-wide singleton, so destroying it lets the next test's
		// activities set it up again instead of finding it already initialised.
		ImageLoader.getInstance().destroy();
	}

	private static Intent next(Activity activity) {
		// Returns the oldest intent the activity asked to start that has not been read yet, or
		// null if there is none; reading it removes it from Robolectric's queue.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static PicaTalkRegisterActivity registerScreen() {
		// Walks launcher, tutorial and register button in the order a first-time user would, so
		// the register screen is built from the intent the tutorial created. On a fresh World the
		// launcher has to open the tutorial; otherwise the tutorial is built from the wrong
		// intent.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next(launcher)).setup().get();
		tutorial.findViewById(R.id.btnRegister).performClick();
		return Robolectric.buildActivity(PicaTalkRegisterActivity.class, next(tutorial)).setup().get();
	}

	@Test
	public void firstRunRegistersThePhoneAndProfileAndOpensTheMainScreen() throws Exception {
		PicaTalkRegisterActivity register = registerScreen();
		((EditText) register.findViewById(R.id.edtPhone)).setText("99112233");
		register.findViewById(R.id.btnNext).performClick();
		// The field takes only the local part, and the account appears under the full number with
		// 976 in front: 99112233 becomes 97699112233.
		assertNotNull(World.chat.getAccount("97699112233"));
		// The stored step records how far registration got, and the launcher reads it on the next
		// start, as the relaunch below checks.
		assertEquals(GlobalConstrants.STEP_CREATE_PROFILE, mPref.getInt(GlobalConstrants.store_step, 0));

		assertEquals(CreateProfileActivity.class.getName(), next(register).getComponent().getClassName());
		// Closed after the phone step, the app opens at the profile step again.
		Intent resume = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		assertEquals(CreateProfileActivity.class.getName(), resume.getComponent().getClassName());
		// Built from the relaunched launcher's intent rather than the register screen's, so the
		// profile step has to work when it is reached on resume.
		final CreateProfileActivity profile = Robolectric.buildActivity(CreateProfileActivity.class, resume).setup().get();
		((EditText) profile.findViewById(R.id.edtName)).setText("Ada");
		((EditText) profile.findViewById(R.id.edtEmail)).setText("ada@mail.example");
		profile.findViewById(R.id.btnDone).performClick();
		// Saving the profile completes asynchronously, so the test polls until the screen finishes
		// itself and only then reads the servers and local storage.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		});

		// The profile name has to reach the web server. The preferences below must hold the
		// credentials the app received; the token and password come from the server, so only their
		// presence is checked.
		WebServer.SipAccount sip = World.web.getAccount("97699112233");
		assertEquals("Ada", sip.name);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(prefs.getString("key_sip_user_apitoken", "").length() > 0);
		assertEquals("97699112233", prefs.getString("key_sip_username", null));
		assertTrue(prefs.getString("key_sip_password", "").length() > 0);
		assertEquals("ada@mail.example", prefs.getString("key_sip_email", null));
		// The same name must be stored on the chat account and in the local database.
		assertEquals("Ada", World.chat.getAccount("97699112233").nickname);
		assertEquals("Ada", DatabaseUtils.getUserNickName(profile.getContentResolver()));
		assertEquals("com.dalvozo.ui.MainTabNavigationActivity", next(profile).getComponent().getClassName());

		// A fresh launch now goes straight to the main screen, which shows that the stored step
		// moved past the profile step.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertEquals("com.dalvozo.ui.MainTabNavigationActivity", next(launcher).getComponent().getClassName());
	}

	@Test
	public void anEmptyPhoneNumberIsRefusedAndCreatesNothing() {
		PicaTalkRegisterActivity register = registerScreen();
		// The phone field is left empty before clicking.
		register.findViewById(R.id.btnNext).performClick();
		assertEquals(register.getString(R.string.msg_wrong_phonenumber), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		// With an empty field the full number would be the prefix alone, so looking up the prefix
		// checks that no account was created for an empty local part.
		assertNull(World.chat.getAccount(GlobalConstrants.PhonePrefix));
		assertNull(mPref.getString(GlobalConstrants.store_phone, null));
	}

	/** Calls the SIP web API as the app does and gives back the reply it hands on. */
	private static JSONObject reply(final Caller caller) throws Exception {
		// A one-element array lets the anonymous handler pass the reply back, since a captured
		// local must be effectively final. A failure is written as text starting with "failure",
		// so the JSONObject constructor at the end throws and shows that text instead of leaving
		// the wait unfinished.
		final String[] body = new String[1];
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				body[0] = response;
			}

			@Override
			public void onFailure(Throwable e, String response) {
				body[0] = "failure " + e;
			}
		};
		// The call has to return 0 before the test waits for a reply.
		assertEquals(0, caller.call(handler));
		// Polls until one of the two callbacks has filled the slot.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return body[0] != null;
			}
		});
		return new JSONObject(body[0]);
	}

	/**
	 * Lets each test pass a SipWebAPIUtility call with its own arguments, while reply supplies the
	 * handler.
	 */
	interface Caller {
		int call(AsyncHttpResponseHandler handler);
	}

	@Test
	public void theSipWebApiRefusesWithSuccessFalseAndAMessage() throws Exception {
		// The user registered on both servers, as the first run leaves them.
		PicaTalkRegisterActivity register = registerScreen();
		((EditText) register.findViewById(R.id.edtPhone)).setText("99445566");
		register.findViewById(R.id.btnNext).performClick();
		// Here the profile screen is built straight from the register screen's intent, skipping
		// the relaunch that the first test checks.
		final CreateProfileActivity profile = Robolectric.buildActivity(CreateProfileActivity.class, next(register)).setup().get();
		((EditText) profile.findViewById(R.id.edtName)).setText("Bo");
		profile.findViewById(R.id.btnDone).performClick();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		});
		// Held in a final local so the anonymous callers below can capture it.
		final android.content.Context context = RuntimeEnvironment.getApplication();

		String number = "97699445566";
		// The pin is read from the server, so the wrong pin below is the correct one with a 9
		// appended: a pin of 1234 would be sent as 12349.
		String pincode = World.web.getAccount(number).pincode;
		// Registers the already registered number again; countrycode 976 and number 99445566 make
		// up 97699445566.
		JSONObject again = new JSONObject(get("reg?country=tt&countrycode=976&number=99445566&name=Bo&email="));
		JSONObject wrongPin = new JSONObject(get("login?number=" + number + "&pincode=" + pincode + "9"));
		// Both refusals must have the same shape: success read as the text false and a non-empty
		// msg.
		for (JSONObject refusal : new JSONObject[] { again, wrongPin }) {
			assertEquals("false", refusal.getString("success"));
			assertTrue(refusal.getString("msg").length() > 0);
		}

		// A voucher worth 1000 is seeded. The first redemption must succeed, and a second
		// redemption of the same code must be refused with a message.
		World.web.addVoucher("V-100", 1000);
		assertEquals("true", reply(new Caller() {
			public int call(AsyncHttpResponseHandler h) {
				return SipWebAPIUtility.setRendeemVoucher("V-100", context, h);
			}
		}).getString("success"));
		JSONObject used = reply(new Caller() {
			public int call(AsyncHttpResponseHandler h) {
				return SipWebAPIUtility.setRendeemVoucher("V-100", context, h);
			}
		});
		assertEquals("false", used.getString("success"));
		assertTrue(used.getString("msg").length() > 0);

		// A number priced 2500 is seeded, and the test expects the account's balance to fall
		// short. The purchase must fail with this exact message and leave the number unowned.
		World.web.addFreeNumber("d1", "15550001", "us", 2500);
		JSONObject poor = reply(new Caller() {
			public int call(AsyncHttpResponseHandler h) {
				return SipWebAPIUtility.buyNumber("d1", context, h);
			}
		});
		assertEquals("false", poor.getString("success"));
		assertEquals("Insufficient balance", poor.getString("msg"));
		assertFalse(World.web.isOwned("d1"));
	}

	private static String get(String path) throws Exception {
		// Sends a plain GET to the dalvozo.server base under /oneworld/. The \A delimiter makes
		// Scanner return the whole body as one token; an empty body would throw
		// NoSuchElementException.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				System.getProperty("dalvozo.server") + "/oneworld/" + path).openConnection();
		return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
