/*
 * Shows a single code field and sends the code, with the apiKey and processedToken from the
 * arguments, as an AuthorizePayment through Payments.authorizePayment. On confirm it hides the
 * keyboard, rejects a blank entry, then notifies the host through OnOtpInteraction before sending.
 * onAttach must run before any click, since it sets the activity and listener the handler uses.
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
import ng.simplepay.gateway.utils.AuthorizePayment;

public class OtpInputFragment extends Fragment {
    private String apiKey;
    /**
     * Token from the arguments that ties the entered code to an earlier payment step; it is passed
     * unchanged to AuthorizePayment.
     */
    private String processedToken;

    private Button confirmButton;
    private EditText otpEditText;

    private Activity fragmentActivity;

    private OtpInputFragment.OnOtpInteractionListener otpListener;

    /**
     * Only checks that the trimmed entry is not empty; there is no length or digit check.
     */
    private boolean ValidateFields() {

        boolean allFieldsValid = true;

        String pinValue = otpEditText.getText().toString().trim();
        if (pinValue.length() == 0) {
            otpEditText.setError("This field can not be blank");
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

        View view = inflater.inflate(R.layout.fragment_otp_input, container, false);

        confirmButton = (Button) view.findViewById(R.id.confirmButton);

        otpEditText = (EditText) view.findViewById(R.id.otpEditText);

        // Both values are read once here, so the arguments must be set before the view is created.
        processedToken = args.getString("processedToken");

        apiKey = args.getString("apiKey");

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
                boolean isValid = ValidateFields();
                if (isValid) {
                    // The host is told before the authorization request is built and sent.
                    otpListener.OnOtpInteraction();
                    // The code is trimmed, matching the check in ValidateFields.
                    AuthorizePayment authPayment = new AuthorizePayment(apiKey, processedToken, otpEditText.getText().toString().trim());
                    Payments checkoutPaymentAuthorize = new Payments(fragmentActivity);
                    checkoutPaymentAuthorize.authorizePayment(authPayment);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        fragmentActivity = context;
        // Attaching to an activity without the listener fails with a RuntimeException.
        if (context instanceof OtpInputFragment.OnOtpInteractionListener) {
            otpListener = (OtpInputFragment.OnOtpInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer holds the host as its listener.
        otpListener = null;
    }

    /**
     * Implemented by the host activity and called once per valid confirm, just before
     * authorization is sent.
     */
    public interface OnOtpInteractionListener {

        void OnOtpInteraction();
    }
}
