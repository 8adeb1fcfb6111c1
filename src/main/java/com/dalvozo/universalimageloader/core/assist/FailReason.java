/*
 * Carries the cause of a failed image load to the app's listeners.
 */
package com.dalvozo.universalimageloader.core.assist;

/** Why an image did not load. */
public class FailReason {

	private final Throwable cause;

	public FailReason(Throwable cause) {
		this.cause = cause;
	}

	/** The error behind the failure; never null. */
	public Throwable getCause() {
		// The placeholder is made anew on each call, so two calls on a reason without a cause
		// return different objects.
		return cause != null ? cause : new Exception("unknown");
	}
}
