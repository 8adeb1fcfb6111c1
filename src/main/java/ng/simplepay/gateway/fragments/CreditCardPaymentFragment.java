/*
 * Collects card number, expiry, CVC, cardholder name, email and phone, checks them locally, and on
 * a valid tap tells the host activity and passes a CreditCardPayment built from the field values
 * to Payments.createCreditCardPayment. onAttach must run first, since it stores the activity and
 * the listener that the click handler uses. onCreateView reads the arguments (apiKey, paymentType,
 * amount, amountCurrency, description, optional email and phone) and binds every view. setErrors
 * and setErrorMessage let callers write server-side errors back onto the fields, so they need
 * onCreateView to have run.
 */
package ng.simplepay.gateway.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalvozo.R;

import java.util.Map;
import java.util.Set;

import ng.simplepay.gateway.communication.Payments;
import ng.simplepay.gateway.fields.CardCVCEditText;
import ng.simplepay.gateway.fields.CardDateEditText;
import ng.simplepay.gateway.fields.CreditCardEditText;
import ng.simplepay.gateway.fields.PhoneEditText;
import ng.simplepay.gateway.utils.CreditCardPayment;
import ng.simplepay.gateway.utils.Money;
import ng.simplepay.gateway.utils.Texts;

public class CreditCardPaymentFragment extends Fragment {

    private String apiKey;
    private String paymentType;
    private String nominatedAmount;
    private String amountCurrency;
    /**
     * Raw integer amount from the arguments; it is sent with the payment as its decimal string,
     * while nominatedAmount holds the Money.toNormalDenomination form shown on the button.
     */
    private Integer amount;

    private Button paymentButton;

    private CreditCardEditText creditCardEditText;
    private CardCVCEditText cardCVCEditText;
    private CardDateEditText cardDateEditText;
    private PhoneEditText phoneEditText;
    private EditText emailEditText;
    private EditText cardNameEditText;
    private TextView descriptionText;

    private Activity fragmentActivity;

    /**
     * Set by the phone touch listener so the dialing-code prefill can happen at most once per
     * view.
     */
    private boolean phoneInputStarted = false;
    /**
     * True when the arguments supply the value; the matching field is then hidden and
     * ValidateFields skips its checks.
     */
    private boolean emailFromIntent = false;
    private boolean phoneFromIntent = false;

    private TextView errorOutput;

    private SharedPreferences mConfiguration;

    private CreditCardPaymentFragment.OnPaymentInteractionListener paymentListener;

    public CreditCardPaymentFragment() {

        // Stays null until onCreateView binds it, so setErrors and setErrorMessage only work after
        // the view is created.
        errorOutput = null;
    }

    /**
     * Uppercases the SIM country ISO code, then sets the phone field's country and flag before any
     * lookup, so the flag changes even when no code matches. It scans R.array.CountryCodes entries
     * of the form "code,ISO" and returns the code of the first entry whose trimmed second part
     * equals the ISO code. For example, SIM ISO "gb" and an entry "44,GB" give "44"; with no match
     * the result is an empty string.
     */
    private String GetCountryMobileCode(PhoneEditText phone) {

        String CountryCodeNumber = "";
        String CountryID;
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        phone.setCurrentCountryCode(CountryID.trim());
        phone.changeFlagImage();

        String[] countryCodesRes = getResources().getStringArray(R.array.CountryCodes);

        for (String s : countryCodesRes) {
            String[] countryCodeSplit = s.split(",");
            if (countryCodeSplit[1].trim().equals(CountryID.trim())) {
                CountryCodeNumber = countryCodeSplit[0];
                break;
            }
        }

        return CountryCodeNumber;
    }

    /**
     * Runs every check without stopping at the first failure, so all blank or invalid fields are
     * flagged at once; the result is true only if no check failed.
     */
    private boolean ValidateFields() {

        boolean allFieldsValid = true;

        if (!creditCardEditText.isValid()) {
            allFieldsValid = false;
        }
        if (!cardCVCEditText.isValid()) {
            allFieldsValid = false;
        }
        if (!cardDateEditText.isValid()) {
            allFieldsValid = false;
        }
        // A phone taken from the arguments is hidden and not checked, since the user cannot edit
        // it.
        if (!phoneFromIntent && !phoneEditText.isValid()) {
            allFieldsValid = false;
        }

        String cardNameValue = cardNameEditText.getText().toString().trim();
        if (cardNameValue.length() == 0) {
            cardNameEditText.setError("This field can not be blank");
            allFieldsValid = false;
        }
        if (!emailFromIntent) {
            String emailValue = emailEditText.getText().toString().trim();
            if (emailValue.length() == 0) {
                emailEditText.setError("This field can not be blank");
                allFieldsValid = false;
            } else if (!Texts.isValidEmail(emailValue)) {
                emailEditText.setError("Please fill out a valid email address");
                allFieldsValid = false;
            }
        }
        return allFieldsValid;
    }

    /**
     * Sends each known key to its field's error marker and appends any other key's message to
     * errorOutput after a newline. For example, {"cvv":"Invalid","token":"Expired"} marks the CVC
     * field with "Invalid" and adds "\nExpired" to the existing error text. Each value is read
     * with getAsString, so it must be a JSON primitive.
     */
    public void setErrors(JsonObject json) {

        Set<Map.Entry<String, JsonElement>> entries = json.entrySet();

        for (Map.Entry<String, JsonElement> entry : entries) {
            if (entry.getKey().equals("email")) {
                emailEditText.setError(entry.getValue().getAsString());
            } else if (entry.getKey().equals("phone")) {
                phoneEditText.setError(entry.getValue().getAsString());
            } else if (entry.getKey().equals("date_expire")) {
                cardDateEditText.setError(entry.getValue().getAsString());
            } else if (entry.getKey().equals("cvv")) {
                cardCVCEditText.setError(entry.getValue().getAsString());
            } else if (entry.getKey().equals("number")) {
                creditCardEditText.setError(entry.getValue().getAsString());
            } else if (entry.getKey().equals("name")) {
                cardNameEditText.setError(entry.getValue().getAsString());
            } else {
                errorOutput.setText(errorOutput.getText() + "\n" + entry.getValue().getAsString());
            }
        }
    }

    /**
     * Replaces the whole error text, whereas setErrors appends to it.
     */
    public void setErrorMessage(String message) {
        errorOutput.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.fragment_credit_card_payment, container, false);
        // The arguments must be set before the view is created; getArguments is used without a
        // null check.
        apiKey = args.getString("apiKey");
        paymentType = args.getString("paymentType");

        // Bundle.getInt yields 0 when "amount" is missing, so the button and payment would then
        // show and send zero.
        amount = args.getInt("amount");
        nominatedAmount = Float.toString(Money.toNormalDenomination(amount));
        amountCurrency = args.getString("amountCurrency");

        paymentButton = (Button) view.findViewById(R.id.payment_button);
        // Appends amount and currency to the layout's label; a label "Pay" with 10.0 and "USD"
        // becomes "Pay 10.0 USD".
        paymentButton.setText(paymentButton.getText() + " " + nominatedAmount + " " + amountCurrency);
        descriptionText = (TextView) view.findViewById(R.id.descriptionText);
        descriptionText.setText(args.getString("description"));

        emailEditText = (EditText) view.findViewById(R.id.email);
        phoneEditText = (PhoneEditText) view.findViewById(R.id.phoneNumber);

        // Stored preference values are written first, so the argument values set below take
        // precedence over them.
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        emailEditText.setText(mConfiguration.getString("key_sip_email", ""));
        phoneEditText.setText(mConfiguration.getString("key_sip_username", ""));


        // A supplied email or phone fills its field, which is then hidden.
        if (args.containsKey("email")) {
            emailFromIntent = true;
            emailEditText.setText(args.getString("email"));
            emailEditText.setVisibility(View.GONE);
        }
        if (args.containsKey("phone")) {
            phoneFromIntent = true;
            phoneEditText.setText(args.getString("phone"));
            phoneEditText.setVisibility(View.GONE);
        } else {
            // Prefill the country dialing code the first time the phone field is touched
            phoneEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The flag makes sure the dialing code is inserted only on the first touch, and
                    // only into an empty field, so a prefilled or typed number is kept.
                    if (!phoneInputStarted) {
                        if (phoneEditText.getText().length() == 0)
                            phoneEditText.setText(String.format(getString(R.string.phone_plus_sign_compose), GetCountryMobileCode(phoneEditText)));
                        phoneInputStarted = true;
                    }
                    // Returning false leaves the touch unconsumed, so the field still gains focus
                    // and places the cursor as usual.
                    return false;
                }
            });
        }

        creditCardEditText = (CreditCardEditText) view.findViewById(R.id.cardNumber);
        cardDateEditText = (CardDateEditText) view.findViewById(R.id.date);
        cardCVCEditText = (CardCVCEditText) view.findViewById(R.id.cvc);
        cardNameEditText = (EditText) view.findViewById(R.id.cardName);
        errorOutput = (TextView) view.findViewById(R.id.errorOutput);

        paymentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The keyboard is hidden before validation so error marks on the fields are not
                // covered.
                InputMethodManager inputMethodManager = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
                boolean isValid = ValidateFields();
                if (isValid) {
                    // The host is notified before the payment request is built and sent.
                    paymentListener.OnPaymentInteraction();
                    // The raw integer amount is sent, not the formatted nominatedAmount, and email
                    // and phone hold the argument values when those were supplied.
                    CreditCardPayment ccPayment = new CreditCardPayment(apiKey, creditCardEditText.getFinalValue(),
                            cardCVCEditText.getFinalValue(), cardDateEditText.getMonthFinalValue(),
                            cardDateEditText.getYearFinalValue(), cardNameEditText.getText().toString().trim(),
                            emailEditText.getText().toString().trim(), phoneEditText.getFinalValue(), paymentType,
                            descriptionText.getText().toString(), amount.toString(), amountCurrency
                    );
                    Payments checkoutPayment = new Payments(getActivity());
                    checkoutPayment.createCreditCardPayment(ccPayment);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Kept for the click handler, which needs the activity for the input service, current
        // focus and Payments.
        fragmentActivity = context;
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof CreditCardPaymentFragment.OnPaymentInteractionListener) {
            paymentListener = (CreditCardPaymentFragment.OnPaymentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment stops holding the host activity as its listener.
        paymentListener = null;
    }

    /**
     * Implemented by the host activity; called once per submit that passes validation, just before
     * the payment is sent.
     */
    public interface OnPaymentInteractionListener {

        void OnPaymentInteraction();
    }
}
