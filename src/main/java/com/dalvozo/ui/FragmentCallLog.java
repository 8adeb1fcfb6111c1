/*
 * Shows the stored call history as a tappable list and lets the user call a number back or wipe
 * the history. Each resume, tab switch or clear rebuilds the whole list through processResume.
 * That method reads every row of CallLogDB and turns it into a map of strings: a time label, a
 * duration or the stored description, an icon and a call-type label. When a row is tapped, a
 * confirmation dialog opens and dials the row's text through the IAmsipService.
 * SimpleAdapterWithDesc binds those maps to row views and copies the call-type label into the
 * icon's content description.
 */
package com.dalvozo.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.beldanix.amsip.IAmsipService;
import com.dalvozo.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentCallLog extends Fragment {
	private ListView mCallLog_listview;
	TextView mTxtAll;
	TextView mTxtMissed;
	TextView mTxtClear;

	Integer STATE_ALL = 0;
	Integer STATE_MISSED = 1;

	/**
	 * Static, so the value is shared by every instance and reset to STATE_ALL whenever
	 * onCreateView runs.
	 */
	public static int mState;

	/**
	 * Static data source of the current adapter; processResume replaces it with a fresh list on
	 * every call.
	 */
	public static ArrayList<HashMap<String, String>> listItem;
	/**
	 * Kept so onPause can dismiss an open dial dialog; each button handler clears it once the
	 * dialog closes itself.
	 */
	private AlertDialog mAlertDialog = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// set default state
		mState = STATE_ALL;

		// Inflate the layout for this fragment
		View myInflatedView = inflater.inflate(R.layout.calllog_layout, container, false);
		// processResume writes to this list view, so it relies on onCreateView having run before
		// onResume.
		mCallLog_listview = (ListView) myInflatedView.findViewById(R.id.ListView_calllogs);

		return myInflatedView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Dismisses the dial dialog when the fragment pauses, so it does not outlive the visible
		// screen; onResume builds a fresh list and no dialog.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		mAlertDialog = null;
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		processResume();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false, which lets the hosting activity or other fragments handle
		// them.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_deletecalllogs:
			// Opens the database, deletes every call log row and closes it again. The reload that
			// follows then shows an empty list.
			CallLogDB lDB = new CallLogDB(getActivity().getApplication()
					.getApplicationContext());
			lDB.open();
			lDB.deleteAll();
			lDB.close();
			processResume();
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	private void onAll() {
		mState = STATE_ALL;

		// Swaps the two tab backgrounds to mark All as selected before reloading.
		mTxtAll.setBackgroundResource(R.drawable.history_all_sel);
		mTxtMissed.setBackgroundResource(R.drawable.history_missed_desel);

		processResume();

	}

	private void onMissed() {
		mState = STATE_MISSED;

		// Swaps the two tab backgrounds to mark Missed as selected before reloading.
		mTxtAll.setBackgroundResource(R.drawable.history_all_desel);
		mTxtMissed.setBackgroundResource(R.drawable.history_missed_sel);

		
		processResume();
	}

	private void onClear() {
		CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
		lDB.open();
		lDB.deleteAll();
		lDB.close();

		processResume();
	}

	private void processResume() {
		listItem = new ArrayList<HashMap<String, String>>();

		CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
		lDB.open();
		Cursor lCL = lDB.fetchAllCallLog();
		if (lCL != null) {

			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs
			// and the list stays empty.
			lCL.moveToFirst();
			while (!lCL.isAfterLast()) {
				Log.i("FragmentCallLog","start_date " + lCL.getString(lCL.getColumnIndex("start_date")));
				Log.i("FragmentCallLog","end_date " + lCL.getString(lCL.getColumnIndex("end_date")));
				Log.i("FragmentCallLog","aor " + lCL.getString(lCL.getColumnIndex("aor")));
				Log.i("FragmentCallLog","description " + lCL.getString(lCL.getColumnIndex("description")));
				Log.i("FragmentCallLog","isincoming " + lCL.getString(lCL.getColumnIndex("isincoming")));

				// The dates are stored as text holding epoch milliseconds; a non-numeric value
				// makes Long.valueOf throw NumberFormatException.
				long start_date = Long.valueOf(lCL.getString(lCL
						.getColumnIndex("start_date")));
				long end_date = Long.valueOf(lCL.getString(lCL
						.getColumnIndex("end_date")));

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("clitem_aor", lCL.getString(lCL
						.getColumnIndex("aor")));
			
				String description = "";
				Calendar cal_start = new GregorianCalendar();
				cal_start.setTimeInMillis(start_date);

				Calendar cal_now = new GregorianCalendar();
				// Day-of-month alone would also match the same date in an earlier month, so the
				// elapsed time must also be under 86400000 ms (24 hours). For example, a call
				// started 5 minutes ago gives "5 minutes ago ".
				long now = cal_now.getTimeInMillis();

				// calls from today are shown relative to now, older ones with date and time
				if(cal_start.get(Calendar.DATE) == cal_now.get(Calendar.DATE) 
						&& now - start_date < 86400000)
				{
				        description += DateUtils.getRelativeTimeSpanString(start_date, now, DateUtils.MINUTE_IN_MILLIS).toString() + " ";
				}
				else {
					description = DateUtils.formatSameDayTime(start_date, now, DateFormat.MEDIUM, DateFormat.SHORT).toString()  + " ";

				}


				// finished calls show their duration, others their stored description
				if(end_date != 0) {
					// Splits the duration into hours, minutes and seconds, and each unit appears
					// only when it is nonzero. Example: diff 3725000 gives 1 hour, 62 - 60 = 2
					// minutes and 3725 - 3600 - 120 = 5 seconds, printed as "(1 hours 2 minutes 5
					// seconds )". A zero-length call prints "()".
					long diff = end_date - start_date;
					long diffHours = diff / (60 * 60 * 1000);
					long diffMinutes = diff / (60 * 1000) - (60 * diffHours);
					long diffSeconds = diff / 1000 - (60 * diffHours * 60) - (60 * diffMinutes);
					
					description += "(";
					if(diffHours > 0 )
						description += diffHours +" hours ";
					if(diffMinutes > 0 )
						description += diffMinutes + " minutes ";
					if(diffSeconds > 0 )
						description += diffSeconds + " seconds ";
					description +=")";
				}
				else {
					description += lCL.getString(lCL
							.getColumnIndex("description"));
				}

				map.put("clitem_description", description);	

				
				// An isincoming value of "0" marks an outgoing call. A nonzero end_date means the
				// call was answered, which picks the coloured icon; an incoming call with end_date
				// 0 is labelled missed.
				if (lCL.getString(lCL
						.getColumnIndex("isincoming")).compareTo("0") == 0) {
						map.put("clitem_accessibility", (String)AmsipService.getService().getText(R.string.type_outgoing));
						if (end_date != 0)
						{
			
							// The drawable id is stored as a string; SimpleAdapter parses it back
							// to a resource id when it binds the ImageView.
							map.put("clitem_img", String.valueOf(R.drawable.ic_call_made_grey600_48dp_green));	
						}
						else {
							
								map.put("clitem_img", String.valueOf(R.drawable.ic_call_made_grey600_48dp)); 
						}
					}
				else {
						
						if (end_date != 0) {
							
							map.put("clitem_accessibility", (String)AmsipService.getService().getText(R.string.type_incoming));
							map.put("clitem_img", String.valueOf(R.drawable.ic_call_received_grey600_48dp_blue)); 
						}
						else {
							
							map.put("clitem_accessibility", (String)AmsipService.getService().getText(R.string.type_missed));
							map.put("clitem_img", String.valueOf(R.drawable.ic_call_received_grey600_48dp)); 
							 
						}
					}
			
				listItem.add(map);

				lCL.moveToNext();
			}
			lCL.close();
		}

		mCallLog_listview.setClickable(true);
		mCallLog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Depends on the row layout: the dialog shows and dials the text of the first
				// TextView inside the row's second LinearLayout child.
				LinearLayout ll = (LinearLayout)view;
				LinearLayout childll = (LinearLayout)ll.getChildAt(1);
				TextView tv = (TextView) childll.getChildAt(0);
				final String val =  tv.getText().toString();
				Log.i("FragmentCallLog","Selected Call Log: " + val); 
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setIcon(R.drawable.icon_call);
				b.setTitle(getString(R.string.description_dial_button));
				b.setMessage(val);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
					public void onClick(DialogInterface dialog, int whichButton) {
			  			IAmsipService _service = AmsipService.getService();
		
			  			// Clears the reference first, because the dialog dismisses itself after a
			  			// button press. The service can be null while it is not running, and then
			  			// nothing is dialled.
			  			mAlertDialog = null;
			  			if (_service != null)
			  				_service.initiateOutgoingCall(val);
			  			
				}});
			
				b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog = null;
					}
				});
				mAlertDialog = b.show();
		
			}
		}); 

		// The from keys and the to view ids pair by position: image, aor, description, then the
		// accessibility label.
		SimpleAdapterWithDesc adapter = new SimpleAdapterWithDesc(getActivity().getBaseContext(),
        		listItem,// listItem数据源
        		R.layout.calllogitem_layout,
        		new String[] {"clitem_img","clitem_aor", "clitem_description","clitem_accessibility"},
        		new int[] {R.id.clitem_img,R.id.clitem_aor, R.id.clitem_description, R.id.clitem_accessibility});
		mCallLog_listview.setAdapter(adapter);

		// Closed only after the cursor has been fully read and closed.
		lDB.close();
	}
	
	 public class SimpleAdapterWithDesc extends SimpleAdapter {
		    public SimpleAdapterWithDesc(Context context,
		            List<? extends Map<String, ?>> data, int resource,
		            String[] from, int[] to) {
		        super(context, data, resource, from, to);
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        // super.getView binds the accessibility TextView first. Its text then becomes the
		        // icon's content description, so screen readers announce outgoing, incoming or
		        // missed for the image.
		        View view = super.getView(position, convertView, parent);
		                TextView txtView = (TextView)view.findViewById(R.id.clitem_accessibility);
		                ImageView imgView = (ImageView)view.findViewById(R.id.clitem_img);
		                imgView.setContentDescription(txtView.getText());
		        return view;
		    }
		}
}
