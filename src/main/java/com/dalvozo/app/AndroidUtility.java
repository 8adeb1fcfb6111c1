/*
 * Helpers for running code on the main thread and converting dp to pixels.
 */
package com.dalvozo.app;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

public class AndroidUtility {

	public static int statusBarHeight = 0;

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public static void RunOnUIThread(Runnable runnable) {
		RunOnUIThread(runnable, 0);
	}

	public static void RunOnUIThread(Runnable runnable, long delay) {
		// With no delay on the main thread, the runnable runs at once; otherwise it is queued on
		// the main looper and has not run when this returns.
		if (delay == 0 && Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			uiHandler.postDelayed(runnable, delay);
	}

	public static int dp(float value) {
		// The result is rounded up: 1.5dp at density 1.5 is 2.25, which gives 3.
		return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
	}
}
