/*
 * Collects a name and e-mail, registers a SIP account with the saved phone, and finishes
 * registration when called back. The click handler checks the name, splits the stored full phone
 * into prefix and local number, and starts registration while a progress dialog shows.
 * doUploadProfileInfo runs later. It reads the same two fields again, pushes them to the chat
 * server, saves them in the profile table and the default preferences, moves the stored step to
 * the main screen, and closes. The fields must still hold their text when the callback comes,
 * because no copy is kept.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.ImApp;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;

/**
 * Registration, second step: the name and e-mail. It registers the SIP account, and when the SIP
 * login calls back doUploadProfileInfo, it stores the profile and opens the main screen.
 */
public class CreateProfileActivity extends BaseActivity implements View.OnClickListener {

	private EditText edtName;
	private EditText edtEmail;
	/**
	 * Shown once registration starts and dismissed only in doUploadProfileInfo.
	 */
	private MainProgress mProgressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_profile_activity);
		setActionBarTitle(getString(R.string.title_create_profile));
		edtName = (EditText) findViewById(R.id.edtName);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		findViewById(R.id.btnDone).setOnClickListener(this);
		mProgressDlg = new MainProgress(this);
	}

	@Override
	public void onClick(View v) {
		// Only the name is required. An empty e-mail is sent as is.
		if (edtName.getText().toString().trim().length() == 0) {
			GlobalFunc.showToast(this, R.string.msg_input_name, false);
			return;
		}
		String countryCode = mPref.getString(GlobalConstrants.store_phoneprefix, "");
		// The stored phone begins with the stored prefix, so cutting off the prefix's length
		// leaves the local number. For example, prefix "12" and phone "12345678" give "345678".
		String number = mPref.getString(GlobalConstrants.store_phone, "").substring(countryCode.length());
		if (SipWebAPIUtility.registerSipUser(countryCode, number, edtEmail.getText().toString().trim(),
				edtName.getText().toString().trim(), this, this) != 0) {
			GlobalFunc.showToast(this, R.string.network_error, false);
			return;
		}
		mProgressDlg.setMessage(getString(R.string.msg_registering));
		mProgressDlg.show();
	}

	/** Called back by SipWebAPIUtility.loginSipUser once the SIP account is logged in. */
	public void doUploadProfileInfo() {
		String name = edtName.getText().toString().trim();
		String email = edtEmail.getText().toString().trim();
		try {
			((ImApp) getApplication()).getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1))
					.getFindFriendManager().setQueryForResult(new String[] { "class", "picaaccount", "cmd",
							"update_profile", "nickname", name, "email", email });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The profile rows are written whether or not the server update succeeded, because that
		// exception is only printed.
		DatabaseUtils.insertOrUpdateProfile(getContentResolver(), "nickname", name);
		DatabaseUtils.insertOrUpdateProfile(getContentResolver(), "phone", mPref.getString(GlobalConstrants.store_phone, ""));
		DatabaseUtils.insertOrUpdateProfile(getContentResolver(), "email", email);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_sip_email", email)
				.putString("key_sip_nickname_user", name).commit();
		// With the step at STEP_MAIN, the launcher goes straight to the main screen from now on.
		mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_MAIN);
		mProgressDlg.dismiss();
		startActivity(new Intent(this, MainTabNavigationActivity.class));
		// Finishing here keeps this screen off the back stack under the main screen.
		finish();
	}
}
