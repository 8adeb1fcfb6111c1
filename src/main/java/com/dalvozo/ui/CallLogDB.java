/*
 * Wraps the calllogs table. open() gets a writable database from CallLogDBHelper; the other
 * methods insert, update, delete and read rows built from AmsipCall fields, and close() releases
 * the helper. open() must be called first. If it fails, database stays null and each method
 * returns -1, false or null, or does nothing, instead of throwing.
 */
package com.dalvozo.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.CallLogDBHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CallLogDB {

	  public static final String KEY_ROWID = "_id";
	  public static final String KEY_STARTDATE = "start_date";
	  public static final String KEY_ENDDATE = "end_date";
	  public static final String KEY_AOR = "aor";
	  public static final String KEY_DESCRIPTION = "description";
	  public static final String KEY_ISINCOMING = "isincoming";
	 

	  private static final String DATABASE_TABLE = "calllogs";
	  private Context context;

	  private SQLiteDatabase database;
	  private CallLogDBHelper dbHelper;

	  public CallLogDB(Context context) {
	    this.context = context;
	  }

	  /**
	   * Any failure is swallowed and leaves both fields null. The method returns this so callers
	   * can chain it onto the constructor.
	   */
	  public CallLogDB open() throws SQLException {
		try{
	    dbHelper = new CallLogDBHelper(context);
	    database = dbHelper.getWritableDatabase();
		} catch ( Exception e)
		{
			dbHelper = null;
		    database = null;
		}
	    return this;
	  }

	  public void close() {
		if ( dbHelper !=null )
			dbHelper.close();
	  }

	  public void deleteAll()
	  {
		if ( database == null)
			return ;
		database.delete( DATABASE_TABLE, null, null);
	  }
	  
	  public long addCallLog(AmsipCall call) {
	      if ( database == null)
	        	return -1;
		    ContentValues initialValues = createContentValues(call);

		    return database.insert(DATABASE_TABLE, null, initialValues);
	  }

	  public boolean updateCallLog(AmsipCall call) {
		boolean ret = false;
	    if ( database != null)
	    {
	    	ContentValues updateValues = createContentValues(call);

	    	// A row matches only on both remote URI and start time, with the start time bound as
	    	// decimal text. The update therefore hits only a row added earlier with the same
	    	// start_date.
	    	ret = database.update(DATABASE_TABLE, updateValues, "aor=? and start_date=?",  new String[] {call.mRemoteUri,""+call.start_date}) > 0;
	    }
	    return ret;
	  }

	  public boolean deleteCallLog(String aor) {
		  if ( database != null)
		    return database.delete(DATABASE_TABLE, "aor=?", new String[] {aor}) > 0;
		  else
			return false;
	  }

	  /**
	   * Newest calls come first. Returns null when open() failed.
	   */
	  public Cursor fetchAllCallLog() {
		  if ( database != null)
		    return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,KEY_STARTDATE,
					KEY_ENDDATE,KEY_AOR,KEY_ISINCOMING,KEY_DESCRIPTION}, null, null, null, null, "start_date DESC");
		  else
			  return null;
	  }

	  
	  /**
	   * The column names written here match the KEY_ constants read by fetchAllCallLog.
	   */
	  private ContentValues createContentValues(AmsipCall call) {
	    ContentValues values = new ContentValues();
	    values.put("start_date", call.start_date);
	    values.put("end_date", call.end_date);
	    values.put("aor", call.mRemoteUri);
	    values.put("isincoming", call.isIncomingCall());
	    values.put("description", call.description);
	    return values;
	  }
	  
	  public void cleanLog()
	  {
	  	if ( database == null)
    	{
    		return;
    	}
	    //delete old entries
	    java.util.Calendar calendar = new GregorianCalendar();
		// The cutoff is seven days before now, in epoch milliseconds. For example, at
		// 1,000,000,000 ms the cutoff is 1,000,000,000 − 604,800,000 = 395,200,000, and rows with
		// an earlier start_date are deleted.
		calendar.add (Calendar.DAY_OF_YEAR, -7);
		long older = calendar.getTime().getTime();
		database.delete(DATABASE_TABLE, "start_date< ?", new String[] {""+older});
	  }
	}
