/*
 * Keeps the IM tables in one SQLite database and serves them through ContentProvider calls. Each
 * call finds the table from the first path segment and, when there is a second segment, ANDs a
 * test of that table's key column onto the caller's selection. Queries register their cursors for
 * change notices, and every successful write notifies the table's URI without an id. Deleting a
 * chat first deletes its messages and group members. truncate works outside any provider instance
 * by opening the database on its own.
 */
package com.dalvozo.app.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The SQLite store behind Imps. A path is a table, and an id after it selects by the table's
 * key: contacts/&lt;_id&gt;, chats/&lt;contact id&gt;, messages/&lt;chat id&gt;,
 * groupMembers/&lt;chat id&gt;, and _id for the others. Contacts are read joined with their chat.
 */
public class ImpsProvider extends ContentProvider {

	/**
	 * Both the URI lookup and truncate use this list. A table that is missing here cannot be
	 * reached and is not emptied.
	 */
	private static final String[] TABLES = { "contacts", "chats", "messages", "groupMembers", "invitations",
			"stickers", "notifications", "providerSettings", "profile" };

	private static final String[] SCHEMA = {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, nickname TEXT,"
					+ " provider INTEGER, account INTEGER, type INTEGER DEFAULT 0, mode INTEGER DEFAULT 0,"
					+ " subscriptionType INTEGER DEFAULT 0, subscriptionMessage TEXT, friend_state INTEGER DEFAULT 0,"
					+ " contact_type INTEGER DEFAULT 0, statusMessage TEXT, gender TEXT, region TEXT, facebook_id TEXT,"
					+ " favor INTEGER DEFAULT 0, phone_number TEXT, website TEXT, follow_count INTEGER DEFAULT 0,"
					+ " cover_image_count INTEGER DEFAULT 0, photo_hash TEXT)",
			"CREATE TABLE chats (contact_id INTEGER PRIMARY KEY, last_message TEXT, last_message_date INTEGER,"
					+ " last_unread_message TEXT, groupchat INTEGER DEFAULT 0, notification INTEGER DEFAULT 0)",
			"CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, packet_id TEXT,"
					+ " nickname TEXT, body TEXT, date INTEGER, type INTEGER, err_code INTEGER DEFAULT 0,"
					+ " mime_type TEXT, is_delivered INTEGER DEFAULT 0, thumb TEXT, width INTEGER, height INTEGER)",
			"CREATE TABLE groupMembers (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, username TEXT,"
					+ " nickname TEXT, type INTEGER DEFAULT 0)",
			"CREATE TABLE invitations (_id INTEGER PRIMARY KEY AUTOINCREMENT, providerId INTEGER, accountId INTEGER,"
					+ " room TEXT, groupName TEXT, sender TEXT, note TEXT, status INTEGER DEFAULT 0)",
			"CREATE TABLE stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, category TEXT UNIQUE,"
					+ " scount INTEGER, state INTEGER, show_order INTEGER)",
			"CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, type TEXT,"
					+ " item_id INTEGER, count INTEGER)",
			"CREATE TABLE providerSettings (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider INTEGER, name TEXT,"
					+ " value TEXT)",
			"CREATE TABLE profile (_id INTEGER PRIMARY KEY, nickname TEXT, phone TEXT, email TEXT, user_id TEXT,"
					+ " photo_hash TEXT, region TEXT)" };

	private SQLiteOpenHelper helper;

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Database file "imps.db" at schema version 1. onCreate runs SCHEMA once, when the
			// file is first created.
			super(context, "imps.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/** Empties every table. */
	public static void truncate(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Opens its own helper, so it works without a provider instance, and closes that helper
		// once every table has been emptied.
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String table : TABLES)
			db.delete(table, null, null);
		helper.close();
		// Sends the notice on the bare authority so observers registered on any table URI beneath
		// it can reload.
		context.getContentResolver().notifyChange(Uri.parse("content://" + Imps.AUTHORITY), null);
	}

	private static String table(Uri uri) {
		// A URI with no path has no segment 0, so get(0) throws. An unknown first segment throws
		// IllegalArgumentException.
		String table = uri.getPathSegments().get(0);
		for (String t : TABLES)
			if (t.equals(table))
				return t;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * The column that an id in the URI is matched against. chats, messages and groupMembers use
	 * the chat id, and every other table uses its own _id.
	 */
	private static String key(String table) {
		if (table.equals("chats"))
			return "contact_id";
		if (table.equals("messages"))
			return "thread_id";
		if (table.equals("groupMembers"))
			return "groupId";
		return "_id";
	}

	/** The selection, narrowed to the id in the URI when there is one. */
	private static String where(Uri uri, String selection, String keyColumn) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2)
			return selection;
		// parseLong turns a non-numeric id into a NumberFormatException, so only a number is put
		// into the SQL. Example: chats/7 with selection "a=?" gives "contact_id=7 AND (a=?)". The
		// parentheses stop an OR in the selection from getting past the id test.
		String byId = keyColumn + "=" + Long.parseLong(segments.get(1));
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		String from = table;
		String keyColumn = key(table);
		if (table.equals("contacts")) {
			// The LEFT JOIN keeps contacts that have no chat, with their chat columns read as
			// NULL. The id column is qualified because both tables are in the FROM.
			from = "contacts LEFT JOIN chats ON chats.contact_id=contacts._id";
			keyColumn = "contacts._id";
		}
		Cursor c = helper.getReadableDatabase().query(from, projection, where(uri, selection, keyColumn),
				selectionArgs, null, null, sortOrder);
		// Contacts are read with their chat, and the chat list with its unread counts: any change may show there.
		c.setNotificationUri(getContext().getContentResolver(), table.equals("contacts") ? Uri.parse("content://" + Imps.AUTHORITY) : uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		// Any second segment counts as an item.
		boolean item = uri.getPathSegments().size() > 1;
		if (table.equals("chats") && item)
			return Imps.Chats.CONTENT_ITEM_TYPE;
		return (item ? "vnd.android.cursor.item/imps-" : "vnd.android.cursor.dir/imps-") + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// SQLiteDatabase.insert returns -1 on failure. That becomes null, and no notice is sent.
		long id = helper.getWritableDatabase().insert(table, null, values);
		if (id < 0)
			return null;
		notifyChange(uri);
		// The returned URI is built from the new rowid. In chats, contact_id is an INTEGER PRIMARY
		// KEY and so is the rowid, which means chats/<id> here names the same row that chats/<id>
		// selects.
		return ContentUris.withAppendedId(Uri.withAppendedPath(Uri.parse("content://" + Imps.AUTHORITY), table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		// Observers are notified only when at least one row changed.
		int count = helper.getWritableDatabase().update(table, values, where(uri, selection, key(table)), selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = where(uri, selection, key(table));
		if (table.equals("chats")) {
			// A chat goes with its messages and members.
			String sub = "(SELECT contact_id FROM chats" + (where == null ? "" : " WHERE " + where) + ")";
			db.delete("messages", "thread_id IN " + sub, selectionArgs);
			db.delete("groupMembers", "groupId IN " + sub, selectionArgs);
		}
		int count = db.delete(table, where, selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		// Always sends the table URI without an id. Any cursor on that table, whether for a single
		// item or the whole list, hears every change to it.
		getContext().getContentResolver().notifyChange(Uri.withAppendedPath(Uri.parse("content://" + Imps.AUTHORITY),
				table(uri)), null);
	}
}
