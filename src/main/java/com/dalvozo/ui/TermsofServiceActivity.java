/*
 * Shows the terms-of-service URL in a WebView inside the shared terms layout, and Up in the action
 * bar closes the screen.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;

/**
 * The terms of service page from the web server.
 */
public class TermsofServiceActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_service_activity);
		setActionBarTitle(getString(R.string.title_terms_of_service));
		actionbar.setDisplayHomeAsUpEnabled(true);
		((WebView) findViewById(R.id.webView)).loadUrl(GlobalConstrants.TERMSOFSERVICEMN_URL);
	}

	/**
	 * Only the home item is handled here; every other item goes to the base class.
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
