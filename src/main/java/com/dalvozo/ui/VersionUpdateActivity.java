/*
 * Shows the app_url extra as text and opens it with ACTION_VIEW when the download button is
 * pressed, so whichever app handles that URI decides how it is fetched.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

/** The new version of the app: where to get it (extra app_url), and a button that opens it. */
public class VersionUpdateActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.update_title));
		actionbar.setDisplayHomeAsUpEnabled(true);
		// Read once and captured by the click listener, so the button always opens the URL given
		// at launch.
		final String url = getIntent().getStringExtra("app_url");
		((TextView) findViewById(R.id.txtInfo)).setText(url);
		TextView download = (TextView) findViewById(R.id.btnAction);
		download.setText(R.string.download);
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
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
