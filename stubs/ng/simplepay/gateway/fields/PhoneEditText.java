/*
 * Stand-in for the SimplePay SDK's phone field: a number with its country code (+ and 7 to 15
 * digits). The country it was set to picks its flag, shown as the country code at the field's end.
 */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PhoneEditText extends EditText {

	private String countryCode = "";

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentCountryCode(String iso) {
		countryCode = iso;
	}

	/** Shows the current country beside the number, in place of its flag image. */
	public void changeFlagImage() {
		setHint(countryCode.length() == 0 ? getHint() : countryCode);
	}

	public String getFinalValue() {
		return getText().toString().replaceAll("[\\s-]", "");
	}

	public boolean isValid() {
		boolean valid = getFinalValue().matches("\\+?\\d{7,15}");
		if (!valid)
			setError("Please fill out a valid phone number with its country code");
		return valid;
	}
}
