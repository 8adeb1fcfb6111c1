/*
 * Builds the Call tab from its layout. Each key appends its label to the number field, Delete
 * removes the last character, and Call passes the trimmed number to the SIP service, or shows a
 * toast when the service is not running. getBalance asks SipWebAPIUtility for the balance and
 * shows it with a currency sign.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

/** The Call tab: the dial pad, which calls through the SIP service, and the SIP balance. */
public class CallDialpadFragment extends Fragment {

	private EditText edtNumber;
	private TextView txtBalance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_dialpad_fragment, container, false);
		edtNumber = (EditText) view.findViewById(R.id.edtNumber);
		txtBalance = (TextView) view.findViewById(R.id.txtBalance);
		ViewGroup keypad = (ViewGroup) view.findViewById(R.id.keypad);
		// Expects a two-level keypad: each row is a ViewGroup of keys, and each key is a TextView
		// whose label is appended to the number.
		for (int row = 0; row < keypad.getChildCount(); row++) {
			ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
			for (int k = 0; k < keys.getChildCount(); k++)
				keys.getChildAt(k).setOnClickListener(new View.OnClickListener() {
					public void onClick(View key) {
						edtNumber.append(((TextView) key).getText());
					}
				});
		}
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int length = edtNumber.length();
				// An empty field is left as it is; otherwise the range from length - 1 to length
				// removes exactly one character.
				if (length > 0)
					edtNumber.getText().delete(length - 1, length);
			}
		});
		view.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String number = edtNumber.getText().toString().trim();
				// Blank input does nothing, so the service never gets an empty number from here.
				if (number.length() == 0)
					return;
				if (AmsipService.getService() == null)
					GlobalFunc.showToast(getActivity(), R.string.service_error, false);
				else
					AmsipService.getService().initiateOutgoingCall(number);
			}
		});
		return view;
	}

	/** Shows the SIP balance from the web API; any thread may call it. */
	public void getBalance() {
		// Posted to the UI thread so that the activity check and the request both run there,
		// whatever thread called getBalance.
		AndroidUtility.RunOnUIThread(new Runnable() {
			public void run() {
				// A detached fragment has no activity, so no request is made.
				if (getActivity() == null)
					return;
				SipWebAPIUtility.getBalance(getActivity(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// Only a reply whose success is "true" updates the text, and only once
							// the view exists. A parse error is printed and the old balance stays.
							if ("true".equals(json.getString("success")) && txtBalance != null)
								txtBalance.setText("\u20A6 " + json.getString("balance"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
