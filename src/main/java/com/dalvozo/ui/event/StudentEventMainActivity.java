/*
 * Shows the event's question and clears mApp.existQuestion as soon as the screen opens. Its button
 * leads to StudentEventHomeActivity; this screen stays open underneath, so Back from the home
 * returns here.
 */
package com.dalvozo.ui.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.ui.BaseActivity;

/** The student event's question: opening it clears the More tab's question mark; it leads to the event's home. */
public class StudentEventMainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.more_event_btn_title));
		actionbar.setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.txtInfo)).setText(R.string.event_question);
		// Cleared on opening, not on any answer: just viewing the screen counts.
		mApp.existQuestion = false;
		TextView home = (TextView) findViewById(R.id.btnAction);
		home.setText(R.string.more_event_btn_title);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StudentEventMainActivity.this, StudentEventHomeActivity.class));
			}
		});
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
