/*
 * Asks for a PIN and resubmits a card payment with it: a CreditCardPayment is read as a Parcelable
 * from the "initialPayment" argument, the trimmed PIN is set on it, and it goes back through
 * Payments.createCreditCardPayment. On submit it hides the keyboard, rejects a blank PIN, then
 * notifies the host through OnPinInteraction before sending. onAttach must run before any click,
 * since it sets the activity and listener the handler uses.
 */
package ng.simplepay.gateway.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalvozo.R;

import ng.simplepay.gateway.communication.Payments;
import ng.simplepay.gateway.utils.CreditCardPayment;

public class PinInputFragment extends Fragment {
    private Button submitButton;
    private EditText pinEditText;

    /**
     * Payment details from an earlier submission, restored from the arguments; only the PIN is
     * added here.
     */
    private CreditCardPayment initialPayment;

    private Activity fragmentActivity;

    private PinInputFragment.OnPinInteractionListener pinListener;

    /**
     * Only checks that the trimmed PIN is not empty; there is no length or digit check.
     */
    private boolean ValidateFields() {

        boolean allFieldsValid = true;

        String pinValue = pinEditText.getText().toString().trim();
        if (pinValue.length() == 0) {
            pinEditText.setError("This field can not be blank");
            allFieldsValid = false;
        }
        return allFieldsValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.fragment_pin_input, container, false);

        submitButton = (Button) view.findViewById(R.id.submitButton);

        pinEditText = (EditText) view.findViewById(R.id.pinEditText);

        // The arguments must hold a CreditCardPayment under "initialPayment"; otherwise the submit
        // handler has nothing to set the PIN on.
        initialPayment = args.getParcelable("initialPayment");

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
                boolean isValid = ValidateFields();
                if (isValid) {
                    // The host is notified before the payment is sent again.
                    pinListener.OnPinInteraction();
                    CreditCardPayment ccPayment = initialPayment;
                    // The PIN is set on the object held in initialPayment itself, so a second
                    // submit reuses it with the newer PIN.
                    ccPayment.setPin(pinEditText.getText().toString().trim());
                    Payments checkoutPayment = new Payments(fragmentActivity);
                    checkoutPayment.createCreditCardPayment(ccPayment);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        fragmentActivity = context;
        if (context instanceof PinInputFragment.OnPinInteractionListener) {
            // Attaching to an activity without the listener fails with a RuntimeException.
            pinListener = (PinInputFragment.OnPinInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pinListener = null;
    }

    /**
     * Implemented by the host activity and called once per valid submit, just before the payment
     * is resent.
     */
    public interface OnPinInteractionListener {

        void OnPinInteraction();
    }
}
