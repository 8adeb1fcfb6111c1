/*
 * Sends one file message. It finds the provider's connection and uploads the file to get its URL.
 * It then writes that URL into the body of the stored message row with the given packet id, sends
 * the packet with the URL and a MIME wildcard chosen by type, and posts notification 50010. The
 * message row must already exist under that packet id, or the update changes nothing.
 */
package com.dalvozo.manager;

import android.content.ContentValues;

import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.app.im.service.ImConnectionAdapter;

import java.io.File;

import standin.ChatServer;

/**
 * Sends files in chats: the file goes to the server's store, then a file message with the
 * row's packet id carries its address to the peer.
 */
public class ChatManager {

	/**
	 * Indexed by the type code; slots 0 and 4 both hold the any-type wildcard.
	 */
	private static final String[] MIME_OF_TYPE = { "*/*", "image/*", "audio/*", "video/*", "*/*" };

	/** type: 1 image, 2 audio, 3 video, 4 other. */
	public static void sendFile(long providerId, long accountId, String to, String filePath, String thumbPath,
			Integer type, String packetId) throws Exception {
		ImConnectionAdapter conn = (ImConnectionAdapter) ImApp.getInstance().getConnection(providerId);
		// Checked before the upload, so nothing is uploaded when there is no connection.
		if (conn == null)
			throw new IllegalStateException("no connection for provider " + providerId);
		String url = ChatServer.getInstance().upload(new File(filePath));
		ContentValues values = new ContentValues();
		values.put("body", url);
		ImApp.getInstance().getContentResolver().update(Imps.Messages.CONTENT_URI, values, "packet_id=?",
				new String[] { packetId });
		conn.sendPacket(to, packetId, url, MIME_OF_TYPE[type < MIME_OF_TYPE.length ? type : 0]);
		NotificationCenter.getInstance().postNotificationName(50010);
	}
}
