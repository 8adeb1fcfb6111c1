/*
 * Stand-in for the SimplePay SDK's CreditCardPayment (the SDK is not served by any registry): a
 * card payment request, Parcelable so that the PIN step can carry it.
 */
package ng.simplepay.gateway.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCardPayment implements Parcelable {

	public final String apiKey, cardNumber, cvc, expMonth, expYear, name, email, phone, paymentType, description, amount, currency;
	private String pin;

	public CreditCardPayment(String apiKey, String cardNumber, String cvc, String expMonth, String expYear, String name,
			String email, String phone, String paymentType, String description, String amount, String currency) {
		this.apiKey = apiKey;
		this.cardNumber = cardNumber;
		this.cvc = cvc;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.paymentType = paymentType;
		this.description = description;
		this.amount = amount;
		this.currency = currency;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { apiKey, cardNumber, cvc, expMonth, expYear, name, email, phone, paymentType,
				description, amount, currency, pin });
	}

	public static final Creator<CreditCardPayment> CREATOR = new Creator<CreditCardPayment>() {
		public CreditCardPayment createFromParcel(Parcel in) {
			String[] v = in.createStringArray();
			CreditCardPayment p = new CreditCardPayment(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
			p.pin = v[12];
			return p;
		}

		public CreditCardPayment[] newArray(int size) {
			return new CreditCardPayment[size];
		}
	};
}
