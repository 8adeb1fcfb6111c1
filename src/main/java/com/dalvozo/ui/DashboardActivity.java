/*
 * Shows the dashboard with three tappable tiles, each opening its own screen: virtual number,
 * conference call and charges. In onCreate the activity registers itself as the click listener for
 * all three, and onClick routes each tap by view id. While resumed, the activity is held in the
 * shared foreground-activity static, and the action bar's home button finishes it.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;

@SuppressLint("NewApi")
public class DashboardActivity extends BaseActivity implements View.OnClickListener{
	
	Activity mActivity;

	View lytVirtualNumber, lytConferenceCall, lytCharges;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_activity);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.title_dashboard));
		
		mActivity = this;
		
		// The ids looked up here must match the case labels in onClick, because a view with any
		// other id falls through to the default and does nothing.
		lytVirtualNumber = findViewById(R.id.lytVirtualNumber);
		lytVirtualNumber.setOnClickListener(this);
		
		lytConferenceCall = findViewById(R.id.lytConferenceCall);
		lytConferenceCall.setOnClickListener(this);
		
		lytCharges = findViewById(R.id.lytCharges);
		lytCharges.setOnClickListener(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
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
		case R.id.lytVirtualNumber:
			Intent intent = new Intent(mActivity, VirtualNumberActivity.class);
			startActivity(intent);
			break;
			
		case R.id.lytConferenceCall:
			Intent intentCall = new Intent(mActivity, ConferenceCallActivity.class);
			startActivity(intentCall);
			break;
			
		case R.id.lytCharges:
			Intent intent1 = new Intent(mActivity, ChargesActivity.class);
			startActivity(intent1);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Home finishes the screen, and the item is still passed on to the superclass.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
