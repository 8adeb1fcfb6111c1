/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text "null",
 * so the entry is still logged.
 */
package com.dalvozo.app;

import android.util.Log;

public class DebugConfig {

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, String.valueOf(message), e);
	}
}
