/*
 * The handle for one account. It gives out the contact, chat and search managers, and answers
 * group-chat invitations by their Imps.Invitation row id.
 */
package com.dalvozo.app.im;

import android.os.RemoteException;

/** The connection of one account to the chat server. */
public interface IImConnection {

	IContactListManager getContactListManager() throws RemoteException;

	IChatSessionManager getChatSessionManager() throws RemoteException;

	IFindFriendManager getFindFriendManager() throws RemoteException;

	/** Joins the group chat of the Imps.Invitation row. */
	void acceptInvitation(long id) throws RemoteException;

	void rejectInvitation(long id) throws RemoteException;
}
