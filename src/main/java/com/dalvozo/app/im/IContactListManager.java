/*
 * Manages the account's contact list on the chat server. It adds contacts, sends, approves and
 * declines friend requests, blocks, unblocks, hides and unhides addresses, and clears a contact's
 * message history.
 */
package com.dalvozo.app.im;

import android.os.RemoteException;

import com.dalvozo.app.im.engine.Contact;

/** Friends and friend requests; the int results are 0 on success, -202 when not logged in. */
public interface IContactListManager {

	Contact getContact(String address) throws RemoteException;

	boolean addContact(Contact contact) throws RemoteException;

	void requestSubscription(Contact contact, String greeting) throws RemoteException;

	void approveSubscription(Contact contact) throws RemoteException;

	void declineSubscription(Contact contact) throws RemoteException;

	boolean isBlocked(String address) throws RemoteException;

	/**
	 * The block and hide calls return a status code rather than throwing when logged out, so
	 * callers have to check it.
	 */
	int blockContact(String address) throws RemoteException;

	int unBlockContact(String address) throws RemoteException;

	int hideContact(String address) throws RemoteException;

	int unHideContact(String address) throws RemoteException;

	void clearHistoryMessages(String address) throws RemoteException;
}
