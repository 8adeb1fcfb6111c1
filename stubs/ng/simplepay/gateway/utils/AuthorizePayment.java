/*
 * Stand-in for the SimplePay SDK's AuthorizePayment: the one-time password for a payment that
 * the gateway has processed.
 */
package ng.simplepay.gateway.utils;

public class AuthorizePayment {

	public final String apiKey;
	public final String processedToken;
	public final String otp;

	public AuthorizePayment(String apiKey, String processedToken, String otp) {
		this.apiKey = apiKey;
		this.processedToken = processedToken;
		this.otp = otp;
	}
}
