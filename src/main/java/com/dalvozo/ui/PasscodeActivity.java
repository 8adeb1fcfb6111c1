/*
 * Either checks or sets the passcode, chosen once in onCreate from the CheckPasscode extra.
 * onClick then compares or stores the typed text, and onBackPressed decides whether Back may get
 * past the lock.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

/**
 * The passcode lock. With CheckPasscode it asks for the passcode and returns RESULT_OK only on
 * a match; with NeedBack, Back leaves the app instead of passing the lock. Without CheckPasscode
 * it sets a new passcode, and an empty one turns the lock off.
 */
public class PasscodeActivity extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Fixed for the life of the screen from the intent; false, the default, means set mode.
	 */
	private boolean checkPasscode;
	private EditText edtPasscode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_activity);
		checkPasscode = getIntent().getBooleanExtra("CheckPasscode", false);
		getSupportActionBar().setTitle(R.string.title_passcode);
		((TextView) findViewById(R.id.txtPrompt)).setText(checkPasscode ? R.string.passcode_enter : R.string.passcode_new);
		edtPasscode = (EditText) findViewById(R.id.edtPasscode);
		findViewById(R.id.btnOk).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String code = edtPasscode.getText().toString();
		if (checkPasscode) {
			// A wrong entry clears the field and returns without setting a result, so the caller
			// only ever sees RESULT_OK after a match.
			if (!code.equals(mPref.getString(GlobalConstrants.Passcode, ""))) {
				edtPasscode.setText("");
				GlobalFunc.showToast(this, R.string.passcode_wrong, false);
				return;
			}
		} else {
			mPref.putString(GlobalConstrants.Passcode, code);
			// hasPasscode is kept in step with the stored text: "1234" stores 1, while an empty
			// entry stores 0 and is still saved as the passcode.
			mPref.putInt(GlobalConstrants.hasPasscode, code.length() == 0 ? 0 : 1);
		}
		// Reached after a match or after saving, so setting a new passcode also reports RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// moveTaskToBack(true) sends the whole task behind other apps without finishing this
		// screen, so the lock is still showing when the user returns.
		if (getIntent().getBooleanExtra("NeedBack", false))
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}
}
