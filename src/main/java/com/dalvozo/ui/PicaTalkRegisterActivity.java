/*
 * Checks the typed country code and number, then asks ImConnectionAdapter.createAccount to
 * register the joined phone string. On success it stores in preferences the phone, the prefix, the
 * returned password, provider and account ids of 1 and the next registration step. It then makes
 * sure connection 1 exists and opens CreateProfileActivity, finishing itself so Back does not
 * return here.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.service.ImConnectionAdapter;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

import java.util.Map;

/**
 * Registration, first step: the country code and phone number. It creates the chat account and
 * logs in, then goes on to the profile.
 */
public class PicaTalkRegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText edtCountryCode;
	private EditText edtPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		setActionBarTitle(getString(R.string.title_register));
		edtCountryCode = (EditText) findViewById(R.id.edtCountryCode);
		// Prefilled with the default prefix, which the user may overwrite.
		edtCountryCode.setText(GlobalConstrants.PhonePrefix);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		findViewById(R.id.btnNext).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String countryCode = edtCountryCode.getText().toString().trim();
		String number = edtPhone.getText().toString().trim();
		// Numbers shorter than PhoneNumberLength after trimming are refused before any server
		// call.
		if (countryCode.length() == 0 || number.length() < GlobalConstrants.PhoneNumberLength) {
			GlobalFunc.showToast(this, R.string.msg_wrong_phonenumber, false);
			return;
		}
		// The account name is the prefix and the number joined with no separator, so "1" and
		// "5550100" give "15550100"; the bare number is passed as well.
		String phone = countryCode + number;
		Map<String, String> reply = ImConnectionAdapter.createAccount(phone, number);
		// Only an error entry equal to "" counts as success. Any other value, or no entry at all,
		// shows the already-registered message and keeps the user here.
		if (!"".equals(reply.get("error"))) {
			GlobalFunc.showToast(this, R.string.msg_number_registered, false);
			return;
		}
		mPref.putString(GlobalConstrants.store_phone, phone);
		mPref.putString(GlobalConstrants.store_phoneprefix, countryCode);
		mPref.putString(GlobalConstrants.store_planpassword, reply.get("password"));
		// Provider and account ids are both fixed at 1, the same id that getConnection and
		// createConnection use below.
		mPref.putLong(GlobalConstrants.store_picaProviderId, 1);
		mPref.putLong(GlobalConstrants.store_picaAccountId, 1);
		mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_CREATE_PROFILE);
		// A connection is created only when none exists for id 1, so a second pass through here
		// does not create another.
		if (((ImApp) getApplication()).getConnection(1) == null)
			((ImApp) getApplication()).createConnection(1, 1);
		startActivity(new Intent(this, CreateProfileActivity.class));
		finish();
	}
}
