/*
 * Exposes the library's fade-in displayer under the app's package, taking the same duration in
 * milliseconds.
 */
package com.dalvozo.universalimageloader.core.display;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer {

	public FadeInBitmapDisplayer(int durationMillis) {
		super(durationMillis);
	}
}
