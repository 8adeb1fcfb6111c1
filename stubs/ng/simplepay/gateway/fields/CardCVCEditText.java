/* Stand-in for the SimplePay SDK's CVC field: 3 or 4 digits. */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CardCVCEditText extends EditText {

	public CardCVCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getFinalValue() {
		return getText().toString().trim();
	}

	public boolean isValid() {
		boolean valid = getFinalValue().matches("\\d{3,4}");
		if (!valid)
			setError("Please fill out a valid CVC");
		return valid;
	}
}
