/*
 * Stand-in for the SimplePay SDK's Payments, the billing gateway, which can't be reached here.
 * It answers unpaid: every card payment is declined, unless a test's own call to
 * setApprovingForTest(true) has made it approve. Then a payment asks for the card PIN, then a
 * one-time password, and is approved with a token that the web stand-in knows for its amount.
 * Answers go back to the Checkout that hosts the form.
 */
package ng.simplepay.gateway.communication;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import ng.simplepay.gateway.checkout.Checkout;
import ng.simplepay.gateway.utils.AuthorizePayment;
import ng.simplepay.gateway.utils.CreditCardPayment;
import standin.WebServer;

public class Payments {

	private static boolean approving;
	private static final Map<String, Integer> processed = new HashMap<String, Integer>();
	private static int nextToken = 1;

	private final Checkout checkout;

	public Payments(Activity activity) {
		checkout = (Checkout) activity;
	}

	/** Only a test calls this. */
	public static void setApprovingForTest(boolean approve) {
		approving = approve;
	}

	public void createCreditCardPayment(CreditCardPayment payment) {
		if (!approving) {
			checkout.onDeclined("The card was declined.");
			return;
		}
		if (payment.getPin() == null || payment.getPin().length() == 0) {
			checkout.onPinRequired(payment);
			return;
		}
		String processedToken = "prc_" + (nextToken++);
		synchronized (processed) {
			processed.put(processedToken, Integer.parseInt(payment.amount));
		}
		checkout.onOtpRequired(processedToken, payment.apiKey);
	}

	public void authorizePayment(AuthorizePayment authorization) {
		Integer amount;
		synchronized (processed) {
			amount = processed.remove(authorization.processedToken);
		}
		if (amount == null || authorization.otp.length() == 0) {
			checkout.onDeclined("The one-time password was not accepted.");
			return;
		}
		String token = "tok_" + authorization.processedToken.substring(4) + "_" + System.nanoTime();
		WebServer.paymentApproved(token, amount);
		checkout.onPaid(token);
	}
}
