/*
 * Gives every table a content URI under the single authority and offers static helpers that read
 * and write those tables through a ContentResolver. Notifications builds one where clause that the
 * count, sum and delete calls all share, so reading a badge and clearing it always cover the same
 * rows. ProviderSettings.QueryMap loads a provider's settings from a cursor it is given, then
 * sends each setter straight to the table. The message helpers link a row to its chat through the
 * chat id and find it again later through its packet id.
 */
package com.dalvozo.app.im.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;

/**
 * The contract of the IM data (ImpsProvider): contacts and their chats, messages, group
 * members, invitations, stickers, badge counts and per-provider settings.
 *
 * A chat is keyed by its contact's _id: Chats/&lt;id&gt; and Contacts/&lt;id&gt; name the same
 * conversation, and a Contacts query also gives the chat's columns.
 */
public class Imps {

	public static final String AUTHORITY = "com.dalvozo.provider.Imps";
	/**
	 * Every CONTENT_URI below is this base plus one path segment, and that segment is the table
	 * name ImpsProvider looks up.
	 */
	private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

	/** Messages.type */
	public static final int MESSAGE_OUTGOING = 0;
	public static final int MESSAGE_INCOMING = 1;

	/** Contacts.subscriptionType */
	public static final int SUBSCRIPTION_NONE = 0;
	public static final int SUBSCRIPTION_SENT = 2;
	public static final int SUBSCRIPTION_RECEIVED = 3;
	public static final int SUBSCRIPTION_BOTH = 4;

	/** Contacts.type */
	public static final int CONTACT_TYPE_NORMAL = 0;
	public static final int CONTACT_TYPE_GROUP = 1;
	public static final int CONTACT_TYPE_PHONE = 2;

	/** Contacts.friend_state */
	public static final int FRIEND_STATE_NORMAL = 0;
	public static final int FRIEND_STATE_BLOCKED = 3;
	public static final int FRIEND_STATE_HIDDEN = 4;

	public static class Contacts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "contacts");
	}

	public static class Chats {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "chats");
		/**
		 * ImpsProvider.getType returns this string for chats/<id>.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/imps-chats";
	}

	public static class Messages {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "messages");
	}

	/** Members of a group chat: GroupMembers/&lt;chat id&gt;. */
	public static class GroupMembers {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "groupMembers");
	}

	public static class Invitation {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "invitations");
	}

	public static class Stickers {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "stickers");
	}

	/** The user's own profile: one row. */
	public static class Profile {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "profile");
	}

	/**
	 * Badge counts, keyed by (category, type, id): ("chatting","chat",chat id) counts a chat's
	 * unread messages, ("find","request",0) the friend requests received, ("more",...) the More tab's.
	 */
	public static class Notifications {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "notifications");

		/**
		 * Appends each value to args in the same order as its placeholder. Since the clause starts
		 * with "category=?", the caller must already have added category as the first argument.
		 * Example: type "chat" and id 5 give "category=? AND type=? AND item_id=?" with args
		 * [category, "chat", "5"].
		 */
		private static String where(String type, int id, java.util.List<String> args) {
			StringBuilder where = new StringBuilder("category=?");
			if (type != null) {
				where.append(" AND type=?");
				args.add(type);
			}
			if (id != 0) {
				where.append(" AND item_id=?");
				args.add(String.valueOf(id));
			}
			return where.toString();
		}

		/** type null counts every type; id 0 counts every id. */
		public static int getNotificationCount(ContentResolver cr, String category, String type, int id) {
			java.util.List<String> args = new java.util.ArrayList<String>();
			args.add(category);
			String where = where(type, id, args);
			// Sums every matching row, so a null type or a zero id counts across all the rows for
			// that category.
			Cursor c = cr.query(CONTENT_URI, new String[] { "SUM(count)" }, where, args.toArray(new String[0]), null);
			try {
				// With no cursor or no row the count is 0.
				return c != null && c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				if (c != null)
					c.close();
			}
		}

		public static void addNotificationCount(ContentResolver cr, String category, String type, int id, int count) {
			String[] args = { category, type, String.valueOf(id) };
			// Looks up the exact (category, type, id) row, so each key has at most one row as long
			// as counts are added only here.
			Cursor c = cr.query(CONTENT_URI, new String[] { "_id", "count" }, "category=? AND type=? AND item_id=?", args, null);
			try {
				ContentValues values = new ContentValues();
				if (c != null && c.moveToFirst()) {
					// Adds to the stored count. Example: a stored 2 plus a count of 1 writes 3.
					values.put("count", c.getInt(1) + count);
					cr.update(ContentUris.withAppendedId(CONTENT_URI, c.getLong(0)), values, null, null);
				} else {
					values.put("category", category);
					values.put("type", type);
					values.put("item_id", id);
					values.put("count", count);
					cr.insert(CONTENT_URI, values);
				}
			} finally {
				if (c != null)
					c.close();
			}
		}

		/** Removes the counts that getNotificationCount would sum, and returns their sum. */
		public static int removeNotificationCount(ContentResolver cr, String category, String type, int id) {
			// Reads the sum before deleting, using the same where clause, so the value returned is
			// exactly what the delete removed.
			int count = getNotificationCount(cr, category, type, id);
			java.util.List<String> args = new java.util.ArrayList<String>();
			args.add(category);
			cr.delete(CONTENT_URI, where(type, id, args), args.toArray(new String[0]));
			return count;
		}

		/** Drops the unread counts of chats that no longer exist. */
		public static void removeChatNotificationIfNeed(ContentResolver cr) {
			// Only "chatting" rows are checked, and item_id is compared with chats.contact_id,
			// which is the chat id.
			cr.delete(CONTENT_URI, "category='chatting' AND item_id NOT IN (SELECT contact_id FROM chats)", null);
		}
	}

	/**
	 * Settings of one provider as name/value rows; QueryMap reads them once and writes each
	 * change through.
	 */
	public static class ProviderSettings {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "providerSettings");

		public static final String RINGTONE = "ringtone";
		public static final String ENABLE_NOTIFICATION = "enable_notification";
		public static final String VIBRATE = "vibrate";

		public static class QueryMap {
			/**
			 * Cached name-to-value map. It keeps whatever put received, including null, while the
			 * table row gets "" in place of null.
			 */
			private final HashMap<String, String> values = new HashMap<String, String>();
			private final Cursor cursor;
			private final ContentResolver cr;
			private final long providerId;

			public QueryMap(Cursor cursor, ContentResolver cr, long providerId, boolean keepUpdated, Handler handler) {
				this.cursor = cursor;
				this.cr = cr;
				this.providerId = providerId;
				// Reads column 0 as the name and column 1 as the value, starting from the cursor's
				// current position. The cursor stays open until close().
				while (cursor.moveToNext())
					values.put(cursor.getString(0), cursor.getString(1));
			}

			private void put(String name, String value) {
				values.put(name, value);
				// Deleting before inserting keeps a single row per provider and name, because the
				// table has no unique key on those two columns.
				cr.delete(CONTENT_URI, "provider=? AND name=?", new String[] { String.valueOf(providerId), name });
				ContentValues cv = new ContentValues();
				cv.put("provider", providerId);
				cv.put("name", name);
				cv.put("value", value == null ? "" : value);
				cr.insert(CONTENT_URI, cv);
			}

			/** null (stored as "") is silence. */
			public void setRingtoneURI(String uri) {
				put(RINGTONE, uri);
			}

			public void setEnableNotification(boolean enable) {
				// Booleans are stored as "true" or "false".
				put(ENABLE_NOTIFICATION, String.valueOf(enable));
			}

			public void setVibrate(boolean vibrate) {
				put(VIBRATE, String.valueOf(vibrate));
			}

			public void close() {
				cursor.close();
			}
		}
	}

	public static Uri insertMessageInDb(ContentResolver cr, boolean isGroup, long chatId, boolean isEncrypted,
			String nickname, String body, long time, int type, int errCode, String packetId, String mimeType) {
		ContentValues values = new ContentValues();
		// thread_id holds the chat id, which is the contact's _id, so messages/<chat id> reaches
		// this row later.
		values.put("thread_id", chatId);
		values.put("nickname", nickname);
		values.put("body", body);
		values.put("date", time);
		values.put("type", type);
		values.put("err_code", errCode);
		values.put("packet_id", packetId);
		values.put("mime_type", mimeType);
		// New rows start undelivered. An "ack" event for the same packet_id sets the flag to 1.
		values.put("is_delivered", 0);
		// Returns the new row's URI, or null when the provider could not insert it.
		return cr.insert(Messages.CONTENT_URI, values);
	}

	public static int updateMessageInDb(ContentResolver cr, String packetId, String thumbPath, int width, int height) {
		ContentValues values = new ContentValues();
		values.put("thumb", thumbPath);
		values.put("width", width);
		values.put("height", height);
		// Matches on packet_id in every chat and returns how many rows changed.
		return cr.update(Messages.CONTENT_URI, values, "packet_id=?", new String[] { packetId });
	}

	/** The chat list's preview of the chat; null clears it. */
	public static void setLastMessage(ContentResolver cr, long chatId, String message) {
		ContentValues values = new ContentValues();
		values.put("last_message", message);
		// The date changes only when a message is set, so clearing the preview leaves the previous
		// date in place.
		if (message != null)
			values.put("last_message_date", System.currentTimeMillis());
		cr.update(ContentUris.withAppendedId(Chats.CONTENT_URI, chatId), values, null, null);
	}

	public static void insertOrUpdateStickerInDb(ContentResolver cr, String name, String category, int state,
			int order, int count) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("state", state);
		values.put("show_order", order);
		values.put("scount", count);
		// category is unique in stickers, so this updates at most one row. The insert happens only
		// when no row matched, and only then is category added to the values.
		if (cr.update(Stickers.CONTENT_URI, values, "category=?", new String[] { category }) == 0) {
			values.put("category", category);
			cr.insert(Stickers.CONTENT_URI, values);
		}
	}
}
