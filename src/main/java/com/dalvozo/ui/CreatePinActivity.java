/*
 * Lets the user submit a new PIN to the web API and reports the outcome as a toast. A tap on the
 * create button reads the text field: an empty entry only raises a prompt, and any other entry
 * shows the progress dialog and passes the PIN, with a CreatePinHttpHandler, to
 * SipWebAPIUtility.setCreatePin. The handler's callbacks then dismiss that shared dialog and
 * choose the message from the server's JSON reply.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CreatePinActivity extends BaseActivity implements View.OnClickListener {

	Activity mActivity;
	private long mProviderId;

	EditText edtPin;
	TextView btnCreate;

	private MainProgress mProgressDlg = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_pin_activity);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.str_create_pin));

		mActivity = this;

		mApp = (ImApp)mActivity.getApplication();
		// Read from preferences, with -1 as the fallback when no provider has been stored.
		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		// One dialog instance is created here and reused for every request, and the handler
		// dismisses this same object.
		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");

		edtPin = (EditText) findViewById(R.id.edtPin);
		btnCreate = (TextView) findViewById(R.id.btnCreate);

		btnCreate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String pin = edtPin.getText().toString();
				// Only an empty string is rejected, so whitespace-only or very short PINs are sent
				// exactly as typed.
				if (pin.length() == 0) {
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(
									mActivity,
									mActivity.getResources().getString(
											R.string.msg_input_pin),
									true);
						}
					});

				} else {

					// Dismissing first closes a dialog left open by an earlier request before it
					// is shown again.
					if (mProgressDlg != null)
						mProgressDlg.dismiss();

					mProgressDlg.show();

					CreatePinHttpHandler httpHandler = new CreatePinHttpHandler();

					SipWebAPIUtility.setCreatePin(pin, mActivity, httpHandler);
				}

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The shared static points at this screen only between onResume and onPause, and is null
		// otherwise.
		GlobalConstrants.foregroundActivity = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lytMyNumber:
			Intent intent = new Intent(mActivity, MyNumberActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every outcome dismisses the progress dialog first and then shows exactly one toast.
	 */
	private class CreatePinHttpHandler extends AsyncHttpResponseHandler {
		/**
		 * Kept as a field so that the Runnable posted to the UI thread can read the server message
		 * after onSuccess has assigned it.
		 */
		private String msg;

		public CreatePinHttpHandler() {
		}

		@Override
		public void onProgress(int position, int length) {
			super.onProgress(position, length);
		}

		@Override
		public void onSuccess(String response) {

			if (mProgressDlg != null)
				mProgressDlg.dismiss();

			JSONObject responseObject;

			try {
				responseObject = new JSONObject(response);

				// The string form of the success value must equal "true". Any other value shows
				// the server's msg instead, and a missing key or an unparsable body throws into
				// the catch below.
				String isSuccess = responseObject.getString("success");
				if (isSuccess.equals("true")) {
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(
									mActivity,
									mActivity.getResources().getString(
											R.string.success), true);
						}
					});

				} else {
					msg = responseObject.getString("msg");

					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(
									mActivity,
									msg,
									true);
						}
					});

				}
			} catch (Exception e) {
				// Reached on malformed JSON, on a missing success key, or on a missing msg key
				// when success is not "true".
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						GlobalFunc.showToast(
								mActivity,
								mActivity
										.getResources()
										.getString(
												R.string.alert_operation_failed), true);
					}
				});
			}

		}

		@Override
		public void onFailure(Throwable e, String response) {

			if (mProgressDlg != null)
				mProgressDlg.dismiss();

			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(
							mActivity,
							mActivity.getResources().getString(
									R.string.alert_operation_failed), true);
				}
			});
		}

	}

}
