/*
 * Covers the VoIP screens that talk to the SIP web server: virtual number search and purchase,
 * showing and cancelling an owned number, conference pins, charges by period, and paid SMS. setUp
 * registers ME through World and keeps its web account. The tests set and read that account's
 * balanceCents field directly to seed credit and check charges. Replies arrive asynchronously, so
 * the tests poll with World.waitFor on list counts, toasts, text or finishing instead of asserting
 * right after a click. next chains screens from started intents and lays each one out so its list
 * rows can be reached.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.World;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.WebServer;

/** The VoIP web screens against the web stand-in, seeded by the test. */
@RunWith(RobolectricTestRunner.class)
public class VoipTest {

	/**
	 * The full number that registering 99112233 produces, with 976 in front of the local part.
	 */
	static final String ME = "97699112233";
	private WebServer.SipAccount account;

	@Before
	public void setUp() throws Exception {
		World.start();
		World.register("99112233", "Ada");
		// The same account object is kept, so later changes to its balance and SMS list are
		// visible through this field.
		account = World.web.getAccount(ME);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// The target class is checked before the screen is built, so a wrong screen fails here
		// with both class names rather than later on a missing view.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		World.layout(screen);
		return screen;
	}

	private static void waitForRows(final ListView list, final int rows) throws Exception {
		// The list's activity is laid out again on every poll so rows that arrive later show up.
		// The wait stops only at exactly rows entries, so 0 can be used to wait for an emptied
		// list.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				World.layout((Activity) list.getContext());
				return list.getAdapter().getCount() == rows;
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		// Waits for an exact match with the latest toast; an earlier toast with the same text
		// would also satisfy it.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void searchAndBuyAVirtualNumber() throws Exception {
		// Four numbers are seeded. Searching US with prefix 1555 and max rate 20 must return only
		// d1: d2 has prefix 1556, d3's 9000 is excluded by the rate, and d4 is GB.
		World.web.addFreeNumber("d1", "15550001", "US", 1000);
		World.web.addFreeNumber("d2", "15560002", "US", 1000);
		World.web.addFreeNumber("d3", "15550003", "US", 9000);
		World.web.addFreeNumber("d4", "44550004", "GB", 500);
		// 1500 covers d1 at 1000, leaves the 500 checked after the purchase, and is shown as 15.00
		// on the search screen.
		account.balanceCents = 1500;
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.lytVirtualNumber).performClick();
		VirtualNumberActivity hub = next(dashboard, VirtualNumberActivity.class);
		hub.findViewById(R.id.rowGetNumber).performClick();
		GetANumberActivity get = next(hub, GetANumberActivity.class);
		get.findViewById(R.id.lytCountry).performClick();
		// The country picker is started for a result, so it is read from the for-result queue.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(get).getNextStartedActivityForResult();
		CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class, pick.intent).setup().get();
		World.layout(countries);
		ListView list = (ListView) countries.findViewById(R.id.list);
		// Row 2 of the country list must be US, as the next assert checks.
		list.performItemClick(World.row(list, 2), 2, 2);
		// The picker's result intent is handed back to the search form by hand, since the two
		// activities were built separately.
		shadowOf(get).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
		assertEquals("US", ((EditText) get.findViewById(R.id.edtCountry)).getText().toString());
		((EditText) get.findViewById(R.id.edtPrefix)).setText("1555");
		((EditText) get.findViewById(R.id.edtMaxRate)).setText("20");
		get.findViewById(R.id.btnSearch).performClick();
		final SearchNumberActivity search = next(get, SearchNumberActivity.class);
		ListView numbers = (ListView) search.findViewById(R.id.listview);
		waitForRows(numbers, 1);
		assertEquals("15550001", ((TextView) World.row(numbers, 0).findViewById(R.id.txt1)).getText().toString());
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) search.findViewById(R.id.txtBalance)).getText().toString().contains("15.00");
			}
		});
		World.row(numbers, 0).findViewById(R.id.btnAction).performClick();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return search.isFinishing();
			}
		});
		assertTrue(World.web.isOwned("d1"));
		// The purchase takes d1's price from the balance: 1500 minus 1000 is 500.
		assertEquals(500, account.balanceCents);

		// Empty criteria must list the three numbers still unowned. Row 0 must be d2, whose 1000
		// exceeds the 500 left, so the purchase is refused.
		Intent again = new Intent().putExtra("country", "").putExtra("prefix", "").putExtra("max_rate", "");
		SearchNumberActivity poor = Robolectric.buildActivity(SearchNumberActivity.class, again).setup().get();
		ListView rows = (ListView) poor.findViewById(R.id.listview);
		waitForRows(rows, 3);
		World.row(rows, 0).findViewById(R.id.btnAction).performClick();
		waitForToast("Insufficient balance");
		assertFalse(World.web.isOwned("d2"));
	}

	@Test
	public void myNumberShowsAndCancelsTheOwnedNumber() throws Exception {
		MyNumberActivity none = Robolectric.buildActivity(MyNumberActivity.class).setup().get();
		// With no number owned the screen shows a toast on load, and cancelling is refused with
		// msg_no_did_id.
		waitForToast("You have no number");
		none.findViewById(R.id.btnCancelNumber).performClick();
		assertEquals(none.getString(R.string.msg_no_did_id), ShadowToast.getTextOfLatestToast());

		// The balance exactly matches d9's price of 700, so the direct purchase below can go
		// through.
		World.web.addFreeNumber("d9", "15559999", "US", 700);
		account.balanceCents = 700;
		World.web.getAccount(ME);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		buyDirectly("d9");
		final MyNumberActivity mine = Robolectric.buildActivity(MyNumberActivity.class).setup().get();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "15559999".equals(((TextView) mine.findViewById(R.id.txtVirtualNumber)).getText().toString());
			}
		});
		// The fee of 700 must be shown as 7.00, two decimals after dividing by 100.
		assertEquals("7.00", ((TextView) mine.findViewById(R.id.txtMonthlyFee)).getText().toString());
		mine.findViewById(R.id.btnCancelNumber).performClick();
		// Cancelling asks for confirmation in a dialog; OK confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mine.isFinishing();
			}
		});
		assertFalse(World.web.isOwned("d9"));
	}

	private void buyDirectly(String didId) throws Exception {
		// Buys through the app's utility without a screen. Only onSuccess fills the slot, so a
		// refused or failed purchase never ends the wait through this callback.
		final String[] reply = new String[1];
		com.dalvozo.util.SipWebAPIUtility.buyNumber(didId, org.robolectric.RuntimeEnvironment.getApplication(),
				new com.loopj.android.http.AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						reply[0] = response;
					}
				});
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
	}

	@Test
	public void conferencePinsAreCreatedListedAndDeleted() throws Exception {
		ConferenceCallActivity hub = Robolectric.buildActivity(ConferenceCallActivity.class).setup().get();
		hub.findViewById(R.id.rowCreatePin).performClick();
		CreatePinActivity create = next(hub, CreatePinActivity.class);
		create.findViewById(R.id.btnCreate).performClick();
		// An empty pin is refused locally with msg_input_pin.
		assertEquals(create.getString(R.string.msg_input_pin), ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.edtPin)).setText("2468");
		create.findViewById(R.id.btnCreate).performClick();
		waitForToast(create.getString(R.string.success));

		hub.findViewById(R.id.rowMyPins).performClick();
		MyPinListActivity pins = next(hub, MyPinListActivity.class);
		ListView list = (ListView) pins.findViewById(R.id.lstPinList);
		waitForRows(list, 1);
		// The created pin must show in txt3 of the only row.
		assertEquals("2468", ((TextView) World.row(list, 0).findViewById(R.id.txt3)).getText().toString());
		World.row(list, 0).findViewById(R.id.btnAction).performClick();
		// The row's action deletes the pin, and the test waits until the list is empty.
		waitForRows(list, 0);
	}

	@Test
	public void chargesListTheCallsOfTheChosenPeriod() throws Exception {
		long now = System.currentTimeMillis();
		// The calls are 1 hour, 3 days and 20 days old: the default period must show only the
		// first, the week two and the month all three.
		World.web.addCall(ME, "97611112222", now - 3600000L, 60, 100);
		World.web.addCall(ME, "97633334444", now - 3 * 86400000L, 30, 50);
		World.web.addCall(ME, "97655556666", now - 20 * 86400000L, 90, 150);
		ChargesActivity charges = Robolectric.buildActivity(ChargesActivity.class).setup().get();
		ListView list = (ListView) charges.findViewById(R.id.lstChargesList);
		waitForRows(list, 1);
		assertEquals("97611112222", ((TextView) World.row(list, 0).findViewById(R.id.txt1)).getText().toString());
		// periods and counts are parallel arrays: picking periods[i] in the dialog must leave
		// counts[i] rows.
		int[] periods = { R.id.lyt_week, R.id.lyt_month };
		int[] counts = { 2, 3 };
		for (int i = 0; i < periods.length; i++) {
			charges.findViewById(R.id.txtCategory).performClick();
			ShadowDialog.getLatestDialog().findViewById(periods[i]).performClick();
			waitForRows(list, counts[i]);
		}
	}

	@Test
	public void smsIsSentAndChargedOrRefusedWhenEmpty() throws Exception {
		account.balanceCents = 2000;
		// The recipient is passed through the default preferences under save_phone_number_temp and
		// is committed before the screen is built, which shows it in txtParticipant.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("save_phone_number_temp", "97622220002").commit();
		final SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
		assertTrue(((TextView) sms.findViewById(R.id.txtParticipant)).getText().toString().contains("97622220002"));
		sms.findViewById(R.id.btnSendSipSMS).performClick();
		// Sending with empty content is refused with msg_input_sms_content.
		assertEquals(sms.getString(R.string.msg_input_sms_content), ShadowToast.getTextOfLatestToast());
		((EditText) sms.findViewById(R.id.txtContentSMS)).setText("hello by SMS");
		sms.findViewById(R.id.btnSendSipSMS).performClick();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sms.isFinishing();
			}
		});
		// Sending must take SMS_PRICE_CENTS once from the 2000 balance and record the message as
		// number, colon, text.
		assertEquals(2000 - WebServer.SMS_PRICE_CENTS, account.balanceCents);
		assertEquals("97622220002: hello by SMS", account.sms.get(0));
	}
}
