/* Stand-in for the SimplePay SDK's card number field: digits only, valid by the Luhn checksum. */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CreditCardEditText extends EditText {

	public CreditCardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getFinalValue() {
		return getText().toString().replaceAll("[\\s-]", "");
	}

	/** Shows the field's error when the number is not a card number. */
	public boolean isValid() {
		String digits = getFinalValue();
		boolean valid = digits.matches("\\d{12,19}");
		if (valid) {
			int sum = 0;
			for (int i = 0; i < digits.length(); i++) {
				int d = digits.charAt(digits.length() - 1 - i) - '0';
				if (i % 2 == 1 && (d *= 2) > 9)
					d -= 9;
				sum += d;
			}
			valid = sum % 10 == 0;
		}
		if (!valid)
			setError("Please fill out a valid card number");
		return valid;
	}
}
