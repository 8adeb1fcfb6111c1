/*
 * A menu of two rows. One shared click handler opens GetANumberActivity for the get-number row and
 * MyNumberActivity for any other row.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

/** Virtual numbers: get a number, or see the one the user has. */
public class VirtualNumberActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virtual_number_activity);
		setActionBarTitle(getString(R.string.title_virtual_number));
		actionbar.setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.rowGetNumber).setOnClickListener(this);
		findViewById(R.id.rowMyNumber).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two rows have this listener, so any id other than rowGetNumber is rowMyNumber.
		startActivity(new Intent(this, v.getId() == R.id.rowGetNumber ? GetANumberActivity.class : MyNumberActivity.class));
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
