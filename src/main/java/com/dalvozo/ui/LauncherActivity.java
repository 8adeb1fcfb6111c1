/*
 * Reads the stored registration step once, starts the matching screen, and finishes so it isn't
 * left on the back stack. A missing step counts as STEP_PHONE. That value, and any value other
 * than the two checked, leads to the tutorial.
 */
package com.dalvozo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.global.GlobalConstrants;

/**
 * The launcher: a registered user goes to the main screen, one whose phone is registered to the
 * profile step, anyone else to the tutorial.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int step = mPref.getInt(GlobalConstrants.store_step, GlobalConstrants.STEP_PHONE);
		startActivity(new Intent(this, step == GlobalConstrants.STEP_MAIN ? MainTabNavigationActivity.class
				: step == GlobalConstrants.STEP_CREATE_PROFILE ? CreateProfileActivity.class : TutorialActivity.class));
		finish();
	}
}
