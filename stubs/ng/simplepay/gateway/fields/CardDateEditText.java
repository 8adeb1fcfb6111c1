/* Stand-in for the SimplePay SDK's expiry field: MM/YY, valid up to the end of a month still to come. */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;

public class CardDateEditText extends EditText {

	public CardDateEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private String[] parts() {
		String text = getText().toString().trim();
		return text.matches("\\d{2}/\\d{2}") ? text.split("/") : null;
	}

	public String getMonthFinalValue() {
		String[] p = parts();
		return p == null ? "" : p[0];
	}

	public String getYearFinalValue() {
		String[] p = parts();
		return p == null ? "" : p[1];
	}

	public boolean isValid() {
		String[] p = parts();
		boolean valid = false;
		if (p != null) {
			int month = Integer.parseInt(p[0]), year = 2000 + Integer.parseInt(p[1]);
			Calendar now = Calendar.getInstance();
			int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
			valid = month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
		}
		if (!valid)
			setError("Please fill out a valid expiry date (MM/YY)");
		return valid;
	}
}
