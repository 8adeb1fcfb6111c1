package com.dalvozo.ui;

import android.os.Bundle;

import com.dalvozo.R;

/**
 * Registration: the phone number step.
 */
public class PicaTalkRegisterActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.title_register));
	}
}
