/*
 * Shows the server's notices page in a WebView and, each time it opens, saves the app's
 * last_notices_id under NOTICES_ID_KEY as the latest notice read.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;

/** The notices page of the web server; opening it marks the latest notice as read. */
public class NoticesActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the terms-of-service layout because it holds the webView this screen loads into.
		setContentView(R.layout.terms_of_service_activity);
		setActionBarTitle(getString(R.string.more_notices_btn_text));
		actionbar.setDisplayHomeAsUpEnabled(true);
		((WebView) findViewById(R.id.webView)).loadUrl(GlobalConstrants.NOTICES_URL);
		mPref.putLong(GlobalConstrants.NOTICES_ID_KEY, mApp.last_notices_id);
	}

	/**
	 * Up in the action bar only closes this screen; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
