/* Stand-in for the SimplePay SDK's Texts: text checks of the card form. */
package ng.simplepay.gateway.utils;

import java.util.regex.Pattern;

public class Texts {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	public static boolean isValidEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
