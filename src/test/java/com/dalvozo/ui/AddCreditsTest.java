/*
 * Drives buying credits from AddCreditsActivity through the SimplePay Checkout screen and back,
 * against the web-server account of a freshly registered user. checkoutFor picks a tier and
 * returns the intent the activity started for a result. checkout builds that screen from the
 * intent and lays it out. card fills the four card fields and presses pay. Payments declines
 * unless a test switches approval on, and tearDown switches it off again so the next test starts
 * declining.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ng.simplepay.gateway.checkout.Checkout;
import ng.simplepay.gateway.communication.Payments;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AddCreditsTest {

	private WebServer.SipAccount account;
	private AddCreditsActivity credits;

	@Before
	public void setUp() throws Exception {
		World.start();
		World.register("99112233", "Ada");
		// The web server's record of the registered number; its balanceCents field shows what the
		// server has credited.
		account = World.web.getAccount("97699112233");
		credits = Robolectric.buildActivity(AddCreditsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Payments.setApprovingForTest(false);
		ImageLoader.getInstance().destroy();
	}

	private ShadowActivity.IntentForResult checkoutFor(int tierLayout) {
		credits.findViewById(tierLayout).performClick();
		credits.findViewById(R.id.btnNext).performClick();
		// Robolectric records the Checkout launch instead of starting it. The record keeps the
		// intent, which receiveResult later needs to match the request.
		return shadowOf(credits).getNextStartedActivityForResult();
	}

	private static Checkout checkout(Intent intent) throws Exception {
		Checkout checkout = Robolectric.buildActivity(Checkout.class, intent).setup().get();
		World.layout(checkout);
		return checkout;
	}

	private static void fill(Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		field.setText(text);
		// Focus is set on the view and on the shadow, so code that reads the activity's current
		// focus sees this field.
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
	}

	private static void card(Checkout screen, String number, String date, String cvc) {
		fill(screen, R.id.cardName, "Ada Lovelace");
		fill(screen, R.id.cardNumber, number);
		fill(screen, R.id.date, date);
		fill(screen, R.id.cvc, cvc);
		// Pay is pressed only after all four fields are filled. The layout call then runs the
		// looper, so validation and gateway results reach the screen.
		screen.findViewById(R.id.payment_button).performClick();
		World.layout(screen);
	}

	@Test
	public void nextWithoutATierAsksForOne() {
		credits.findViewById(R.id.btnNext).performClick();
		assertEquals(credits.getString(R.string.msg_select_credits), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invalidCardFieldsShowErrorsAndPayNothing() throws Exception {
		ShadowActivity.IntentForResult pay = checkoutFor(R.id.lyt1500);
		assertEquals(Checkout.class.getName(), pay.intent.getComponent().getClassName());
		// The amount extra is in hundredths: the 1500 tier becomes 150000, the same figure later
		// credited as balanceCents.
		assertEquals(150000, pay.intent.getIntExtra("amount", 0));
		Checkout screen = checkout(pay.intent);
		assertTrue(((TextView) screen.findViewById(R.id.payment_button)).getText().toString().contains("1500.0 NGN"));
		// The number, a past expiry and a two-digit cvc each get a field error. The screen stays
		// open and the gateway error line stays empty.
		card(screen, "4111111111111112", "01/20", "12");
		assertNotNull(((EditText) screen.findViewById(R.id.cardNumber)).getError());
		assertNotNull(((EditText) screen.findViewById(R.id.date)).getError());
		assertNotNull(((EditText) screen.findViewById(R.id.cvc)).getError());
		assertFalse(screen.isFinishing());
		assertEquals("", ((TextView) screen.findViewById(R.id.errorOutput)).getText().toString());
	}

	@Test
	public void aValidCardIsDeclinedByTheGatewayAsItShips() throws Exception {
		Checkout screen = checkout(checkoutFor(R.id.lyt1500).intent);
		// With approval off, a card that passes validation is declined by the gateway. The error
		// is shown, the balance stays 0 and neither screen finishes.
		card(screen, "4111111111111111", "12/39", "123");
		assertEquals("The card was declined.", ((TextView) screen.findViewById(R.id.errorOutput)).getText().toString());
		assertFalse(screen.isFinishing());
		assertEquals(0, account.balanceCents);
		assertFalse(credits.isFinishing());
	}

	@Test
	public void anApprovedPaymentIsCreditedOnce() throws Exception {
		// Turned off again in tearDown.
		Payments.setApprovingForTest(true);
		ShadowActivity.IntentForResult pay = checkoutFor(R.id.lyt1500);
		Checkout screen = checkout(pay.intent);
		card(screen, "4111111111111111", "12/39", "123");
		// The approved flow asks for a PIN and then an OTP, and each step is laid out before its
		// field is filled.
		fill(screen, R.id.pinEditText, "1234");
		screen.findViewById(R.id.submitButton).performClick();
		World.layout(screen);
		fill(screen, R.id.otpEditText, "123456");
		screen.findViewById(R.id.confirmButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// The Checkout result is handed back to the credits screen by hand, because Robolectric
		// does not return it. The credit arrives asynchronously, hence the wait for the screen to
		// finish.
		shadowOf(credits).receiveResult(pay.intent, Activity.RESULT_OK, result);
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return credits.isFinishing();
			}
		});
		assertEquals(150000, account.balanceCents);

		// Replaying the same result intent in a second purchase is answered with the 'could not be
		// verified' toast. The screen stays open and the balance is not credited a second time.
		AddCreditsActivity again = Robolectric.buildActivity(AddCreditsActivity.class).setup().get();
		again.findViewById(R.id.lyt1500).performClick();
		again.findViewById(R.id.btnNext).performClick();
		ShadowActivity.IntentForResult second = shadowOf(again).getNextStartedActivityForResult();
		shadowOf(again).receiveResult(second.intent, Activity.RESULT_OK, result);
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "The payment could not be verified.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(again.isFinishing());
		assertEquals(150000, account.balanceCents);
	}
}
