package com.dalvozo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.global.GlobalConstrants;

/**
 * The launcher: a registered user goes to the main screen, anyone else to the tutorial.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean registered = mPref.getInt(GlobalConstrants.store_step, GlobalConstrants.STEP_PHONE) == GlobalConstrants.STEP_MAIN;
		startActivity(new Intent(this, registered ? MainTabNavigationActivity.class : TutorialActivity.class));
		finish();
	}
}
