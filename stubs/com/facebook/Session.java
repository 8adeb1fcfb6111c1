/*
 * Stand-in for the Facebook SDK's Session (sign-in). No sign-in service is reachable here, so no
 * session is ever open: there is no active session until one is set, and none is opened.
 */
package com.facebook;

public class Session {

	private static Session active;

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public boolean isOpened() {
		return false;
	}

	/**
	 * Does nothing here, unlike the Facebook SDK, which closes the session and clears its cached
	 * token.
	 */
	public void closeAndClearTokenInformation() {
	}
}
