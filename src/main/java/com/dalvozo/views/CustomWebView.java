package com.dalvozo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view of the app's pages. */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
