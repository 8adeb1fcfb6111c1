package com.dalvozo.ui;

import android.os.Bundle;

import com.dalvozo.R;

/**
 * The user's own profile.
 */
public class MyProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.title_my_profile));
	}
}
