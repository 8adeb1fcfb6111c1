/*
 * Holds an activity and the Facebook session that was active when it was built, until stop drops
 * both references.
 */
package com.dalvozo.app;

import android.app.Activity;

import com.facebook.Session;

/**
 * Keeps the main screen's sign-in state: the Facebook session in force while the screen is
 * open; stop() lets go of both when the screen closes.
 */
public class SignInHelper {

	private Activity activity;
	private Session session;

	public SignInHelper(Activity activity) {
		this.activity = activity;
		// The session active at construction, which may be null.
		session = Session.getActiveSession();
	}

	public void stop() {
		activity = null;
		session = null;
	}
}
