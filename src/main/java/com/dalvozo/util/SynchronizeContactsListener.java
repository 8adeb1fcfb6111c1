/*
 * Two callbacks without arguments, so the listener learns only which way the sync ended.
 */
package com.dalvozo.util;

/** The end of a friend sync (phone contacts or Facebook). */
public interface SynchronizeContactsListener {

	void onFailed();

	void onComplete();
}
