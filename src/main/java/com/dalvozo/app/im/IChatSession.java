/*
 * A handle to one open chat, either with a user or in a group room. Every method may throw
 * RemoteException.
 */
package com.dalvozo.app.im;

import android.os.RemoteException;

public interface IChatSession {

	/** The chat's id: its Imps contact _id. */
	long getId() throws RemoteException;

	String getName() throws RemoteException;

	/** Sends a text message; returns its packet id. */
	String sendMessage(String text) throws RemoteException;

	void inviteContact(String reason, String address) throws RemoteException;

	void leave() throws RemoteException;
}
