/*
 * Stand-in for Google Analytics' Tracker (Google Play services), which no registry here serves.
 * It sends nothing anywhere: a hit is built and dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	/**
	 * The real Tracker queues the hit for dispatch to Google Analytics; this body drops it.
	 */
	public void send(Map<String, String> params) {
	}
}
