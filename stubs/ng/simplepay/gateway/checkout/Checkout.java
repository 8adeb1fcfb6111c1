/*
 * Stand-in for the SimplePay SDK's Checkout activity: it hosts the card form, then the PIN and
 * one-time-password steps that the gateway (Payments) asks for, and finishes with RESULT_OK and
 * the payment's "token" only when the payment is approved; Back gives RESULT_CANCELED.
 */
package ng.simplepay.gateway.checkout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import ng.simplepay.gateway.fragments.CreditCardPaymentFragment;
import ng.simplepay.gateway.fragments.OtpInputFragment;
import ng.simplepay.gateway.fragments.PinInputFragment;
import ng.simplepay.gateway.utils.CreditCardPayment;

public class Checkout extends Activity implements CreditCardPaymentFragment.OnPaymentInteractionListener,
		PinInputFragment.OnPinInteractionListener, OtpInputFragment.OnOtpInteractionListener {

	private static final int CONTAINER = 0x7f0f0001;
	private CreditCardPaymentFragment cardForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER);
		setContentView(container);
		setResult(RESULT_CANCELED);
		Intent in = getIntent();
		Bundle args = new Bundle();
		args.putString("apiKey", in.getStringExtra("api_key"));
		args.putString("paymentType", "card");
		args.putInt("amount", in.getIntExtra("amount", 0));
		args.putString("amountCurrency", in.getStringExtra("amount_currency"));
		args.putString("description", in.getStringExtra("description"));
		cardForm = new CreditCardPaymentFragment();
		show(cardForm, args);
	}

	private void show(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(CONTAINER, fragment).commit();
		getFragmentManager().executePendingTransactions();
	}

	public void onDeclined(String message) {
		if (cardForm.isAdded())
			cardForm.setErrorMessage(message);
		else {
			show(cardForm, cardForm.getArguments());
			cardForm.setErrorMessage(message);
		}
	}

	public void onPinRequired(CreditCardPayment payment) {
		Bundle args = new Bundle();
		args.putParcelable("initialPayment", payment);
		show(new PinInputFragment(), args);
	}

	public void onOtpRequired(String processedToken, String apiKey) {
		Bundle args = new Bundle();
		args.putString("processedToken", processedToken);
		args.putString("apiKey", apiKey);
		show(new OtpInputFragment(), args);
	}

	public void onPaid(String token) {
		setResult(RESULT_OK, new Intent().putExtra("token", token));
		finish();
	}

	@Override
	public void OnPaymentInteraction() {
	}

	@Override
	public void OnPinInteraction() {
	}

	@Override
	public void OnOtpInteraction() {
	}
}
