/*
 * Wraps one IImConnection and hands flattened query arrays to its find-friend manager, returning
 * the server's flattened reply. getInstance builds a new wrapper on every call and ignores the
 * context, so no state is shared between instances.
 */
package com.dalvozo.global;

import android.content.Context;
import android.os.RemoteException;

import com.dalvozo.app.im.IImConnection;

/**
 * Queries to the chat server over a connection: a request is the String[] of
 * GlobalFunc.mapToStringArray, and so is the reply.
 */
public class DownloadData {

	private final IImConnection connection;

	private DownloadData(IImConnection connection) {
		this.connection = connection;
	}

	public static DownloadData getInstance(IImConnection connection, Context context) {
		return new DownloadData(connection);
	}

	/** A query that reads data. */
	public String[] getQueryResult(String[] query) throws RemoteException {
		// Reads go through the same server call as writes, so the two methods differ only in the
		// intent they mark.
		return setQueryForResult(query);
	}

	/** A query that changes data. */
	public String[] setQueryForResult(String[] query) throws RemoteException {
		return connection.getFindFriendManager().setQueryForResult(query);
	}
}
