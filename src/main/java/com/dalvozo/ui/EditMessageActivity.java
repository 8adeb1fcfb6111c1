/*
 * Shows a message's text for editing and returns the edited text to the caller. The packetId extra
 * comes back unchanged, so the caller can tell which message the new text belongs to. Leaving by
 * the home button sets no result.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

/** Edits the text of a message (extras message, packetId); Save returns both. */
public class EditMessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_message_activity);
		setActionBarTitle(getString(R.string.edit_message));
		actionbar.setDisplayHomeAsUpEnabled(true);
		final EditText text = (EditText) findViewById(R.id.edtMessage);
		text.setText(getIntent().getStringExtra("message"));
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The packetId is read from the launching intent at click time, so the result
				// carries the same id the caller sent.
				setResult(RESULT_OK, new Intent().putExtra("message", text.getText().toString())
						.putExtra("packetId", getIntent().getStringExtra("packetId")));
				finish();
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
