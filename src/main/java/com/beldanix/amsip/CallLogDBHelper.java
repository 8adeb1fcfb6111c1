/*
 * Opens the SQLite file calllog.db at schema version 1 and creates its calllogs table the first
 * time it is opened.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The call log's database: the calllogs table that CallLogDB reads and writes. */
public class CallLogDBHelper extends SQLiteOpenHelper {

	public CallLogDBHelper(Context context) {
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// start_date and end_date take AmsipCall's epoch-millisecond times, and AUTOINCREMENT
		// gives each row a fresh _id.
		db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_date INTEGER, end_date INTEGER,"
				+ " aor TEXT, isincoming INTEGER, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
