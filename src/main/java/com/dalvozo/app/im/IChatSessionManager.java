/*
 * Opens chats with users and group rooms and refreshes the unread badges. Every method may throw
 * RemoteException.
 */
package com.dalvozo.app.im;

import android.os.RemoteException;

public interface IChatSessionManager {

	/** The chat with a user or a group room, opened if needed; null when there is none to open. */
	IChatSession getChatSession(String address) throws RemoteException;

	/** Creates or joins the group room at roomAddress as nickName. */
	IChatSession joinMultiUserChatSession(String nickName, String roomAddress) throws RemoteException;

	/** Posts the current unread counts to the badges. */
	void showNotifyCount() throws RemoteException;
}
