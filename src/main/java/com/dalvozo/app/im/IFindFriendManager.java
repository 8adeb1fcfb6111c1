/*
 * Runs searches on the chat server. These are raw key/value queries, and user lookups by mode and
 * name or by position, with latitude and longitude passed as strings.
 */
package com.dalvozo.app.im;

import android.os.RemoteException;

import com.dalvozo.app.im.engine.Contact;

import java.util.List;

public interface IFindFriendManager {

	/** A query to the chat server: GlobalFunc.mapToStringArray of a map with "class" and "cmd". */
	String[] setQueryForResult(String[] query) throws RemoteException;

	/** The users that match: mode "Search" looks the name up in nicknames and user IDs. */
	List<Contact> getFindedFriends(String mode, String name, String latitude, String longitude) throws RemoteException;
}
