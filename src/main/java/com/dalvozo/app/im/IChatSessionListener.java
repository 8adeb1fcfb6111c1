/*
 * The callback for creating a chat: it receives either the new session or the chat's name with the
 * error.
 */
package com.dalvozo.app.im;

import android.os.Binder;
import android.os.RemoteException;

import com.dalvozo.app.im.engine.ImErrorInfo;

public interface IChatSessionListener {

	void onChatSessionCreated(IChatSession session) throws RemoteException;

	void onChatSessionCreateError(String name, ImErrorInfo error) throws RemoteException;

	/**
	 * The base class for listener implementations; it only joins Binder to this interface.
	 */
	abstract class Stub extends Binder implements IChatSessionListener {
	}
}
