/*
 * Shows one web page inside the app, either a help page or a privacy page, in one of two
 * languages. onCreate reads the "event" extra and the "app_locale" preference, and these pick both
 * the title and the URL. The same extra decides whether JavaScript is turned on. The inner
 * Callback keeps the page from following links, cancels the load on SSL errors, and shows the
 * loading spinner when a page starts and hides it when the page finishes or fails. onDestroy tears
 * the WebView down.
 */
package com.dalvozo.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.views.CustomWebView;

public class PrivacyActivity extends BaseActivity {

	CustomWebView mWeb;
	private MainProgress spinner;
	LinearLayout lyt_fail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		// Only an extra exactly equal to "event" selects the help page. A missing extra or any
		// other value falls through to the privacy page. The same test is repeated below for
		// JavaScript and for the URL.
		String event = getIntent().getStringExtra("event");
		if(event != null && event.equals("event")) {
			setActionBarTitle(getString(R.string.help));
		} else {
			setActionBarTitle(getString(R.string.title_privacy));
		}
		
		spinner = new MainProgress(this);
		spinner.setCancelable(true);
		spinner.setMessage(getString(R.string.loading));
		
		mWeb = (CustomWebView) findViewById(R.id.webView);
		WebSettings settings = mWeb.getSettings();
		// JavaScript is enabled only for the help page; the privacy page loads without it.
		if(event != null && event.equals("event")) {
			settings.setJavaScriptEnabled(true);
		}
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(true); 
		
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);

		mWeb.setVerticalScrollBarEnabled(false);
		mWeb.setHorizontalScrollBarEnabled(false);
		mWeb.setVerticalScrollbarOverlay(false);
		mWeb.setHorizontalScrollbarOverlay(false);
		
		mWeb.setWebViewClient(new Callback());
		
		// The locale defaults to "mn" when unset. Only the exact value "mn" picks the _MN URL, and
		// every other value, such as "en" or "fr", gets the _EN URL.
		String lang = mPref.getString("app_locale", "mn");
		if(event != null && event.equals("event")) {
			if(lang.equals("mn"))
				mWeb.loadUrl(GlobalConstrants.EVENTHELP_PAGE_URL_MN);
			else
				mWeb.loadUrl(GlobalConstrants.EVENTHELP_PAGE_URL_EN);
		} else {
			if(lang.equals("mn"))
				mWeb.loadUrl(GlobalConstrants.PRIVACY_PAGE_URL_MN);
			else
				mWeb.loadUrl(GlobalConstrants.PRIVACY_PAGE_URL_EN);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The shared foregroundActivity field points at this screen only between onResume and
		// onPause.
		GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
        	// Home finishes the screen, but the item is still passed to super afterwards.
        	finish();
            break;
        default:
        	break;
        }

        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Loading is stopped and the WebView is cleared before destroy(). The field is then nulled
		// so a second pass skips all of it. Any exception is printed and swallowed, so teardown
		// never propagates an error.
		try {
			if(mWeb != null) {
				mWeb.stopLoading();
				mWeb.clearAnimation();
				mWeb.clearFormData();
				mWeb.clearDisappearingChildren();
				mWeb.clearView();
				mWeb.clearHistory();
				mWeb.destroyDrawingCache();
				mWeb.freeMemory();
				mWeb.destroy();
				mWeb = null;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	class Callback extends WebViewClient {

		/**
		 * Returning true tells the WebView not to load any link the user follows. Only the URL
		 * passed to loadUrl in onCreate is ever shown.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {			

			if(spinner!=null && spinner.isShowing()) spinner.dismiss();
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding, and the spinner is
			// closed so it is not left spinning.
			handler.cancel();
			if(spinner!=null && spinner.isShowing()) spinner.dismiss();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if(spinner!=null && spinner.isShowing()) spinner.dismiss();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner is shown on every page start. An exception from show() is printed and
			// ignored so that page loading continues.
			try {
				spinner.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
