/*
 * Lets the user write a text message to one number and send it through a web API. onCreate reads
 * the recipient from the default shared preferences key "save_phone_number_temp" and shows it as
 * the participant label. Tapping the send button runs onSend, which checks that the text is not
 * empty, shows a progress dialog and passes the number, text and a SendSMSHttpHandler to
 * SipWebAPIUtility.sendSMSMessage. The handler closes the dialog and turns the JSON reply into a
 * toast. It finishes the screen only on success.
 */
package com.dalvozo.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;

import org.json.JSONObject;

public class SMSActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The preferences handle is static and is fetched again in onSend, so it always refers to the
	 * current default preferences.
	 */
	private static SharedPreferences mConfiguration;
	TextView mBtnSend;
	EditText mTxtContent;
	TextView mTxtParticipant;
	Activity mActivity;

	// Load Progress
	private MainProgress mProgressDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_layout);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.sms_friend));

		mBtnSend = (TextView) findViewById(R.id.btnSendSipSMS);
		mBtnSend.setOnClickListener(this);

		mTxtParticipant = (TextView) findViewById(R.id.txtParticipant);
		mTxtContent = (EditText) findViewById(R.id.txtContentSMS);

		mActivity = this;

		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");

		mConfiguration = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		// If the key is absent the number is an empty string, and the label then reads just "To:
		// ".
		String toNumber = mConfiguration.getString(
				"save_phone_number_temp", "");

		String partString = "To:  " + toNumber;
		mTxtParticipant.setText(partString);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSendSipSMS:
			onSend();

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
        default:
        	break;
        }

        return super.onOptionsItemSelected(item);
	}
	
	private void onSend() {
		// With empty text only a hint toast appears, and no request or dialog is started.
		if(mTxtContent.getText().length()==0){
			GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.msg_input_sms_content),false);
		}else{
			// The dialog is dismissed before show() so a repeated tap reuses the single dialog
			// instead of stacking another.
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}

			mProgressDlg.show();

			mConfiguration = PreferenceManager
					.getDefaultSharedPreferences(mActivity);

			// The number is read again at send time, so the message goes to the preference's
			// current value rather than to the label built in onCreate.
			String toNumber = mConfiguration.getString(
					"save_phone_number_temp", "");
			SendSMSHttpHandler sendHandler = new SendSMSHttpHandler();
			SipWebAPIUtility.sendSMSMessage(toNumber, mTxtContent.getText().toString(), mActivity, sendHandler);
		}
	}

	private class SendSMSHttpHandler extends AsyncHttpResponseHandler {
		/**
		 * Holds the server's "msg" text so the Runnable posted to the UI thread can show it.
		 */
		private String msg;

		public SendSMSHttpHandler() {
		}

		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
		}

		@Override
		public void onSuccess(String response) {
			// The dialog is closed first so it disappears on every outcome, including a parse
			// error.
			if (mProgressDlg != null)
				mProgressDlg.dismiss();

			try {
				JSONObject responseObject = new JSONObject(response);
				// "success" is read as a string and compared with "true". For example
				// {"success":"true"} shows a success toast and closes the screen.
				// {"success":"false","msg":"No credit"} shows "No credit" and keeps the text. A
				// reply with no "success" key throws and lands in the generic failure toast.
				String success = responseObject.getString("success");
				
				if(success.equals("true")) {
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.success),true);
							mActivity.finish();
						}
					});
				} else {
					msg = responseObject.getString("msg");
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity,msg,true);
						}
					});
				}
			} catch (Exception e) {
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
					}
				});
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (mProgressDlg != null)
				mProgressDlg.dismiss();
			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
				}
			});
		}

	}
}
