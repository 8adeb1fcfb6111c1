/*
 * A Handler on the main looper that drops messages while its activity is null or finishing.
 */
package com.dalvozo.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A main-thread handler tied to a screen; a message to a finished screen is dropped. */
public class SimpleAlertHandler extends Handler {

	protected Activity mActivity;

	public SimpleAlertHandler(Activity activity) {
		super(Looper.getMainLooper());
		mActivity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// Checked when a message is dispatched, not when it is sent, so messages queued before the
		// screen began finishing are dropped as well.
		if (mActivity != null && !mActivity.isFinishing())
			super.dispatchMessage(msg);
	}
}
