/*
 * Shows two rows that each open a PIN screen, plus a home button that closes this screen. onCreate
 * points both rows at the one click handler, and the handler picks the screen to open from the
 * tapped view's id.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

/** Conference calls: create a PIN, or see the PINs the user has. */
public class ConferenceCallActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conference_call_activity);
		setActionBarTitle(getString(R.string.title_conference_call));
		actionbar.setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.rowCreatePin).setOnClickListener(this);
		findViewById(R.id.rowMyPins).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the create row opens the PIN list. Only the two rows are registered,
		// so only their ids arrive here.
		startActivity(new Intent(this, v.getId() == R.id.rowCreatePin ? CreatePinActivity.class : MyPinListActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
