/*
 * Shows the call history in a list that can be filtered to all calls or missed calls, cleared, or
 * tapped to redial a number. onActivityCreated binds the list, the tab labels and the click
 * handlers. Each reload goes through initialListItem, which rebuilds the shared list and adapter
 * from CallLogDB rows, classifies each row as outgoing, incoming or missed, and formats its time.
 * onResume schedules a reload, and the All, Missed and Clear labels either set the static filter
 * state or empty the database before reloading. The adapter draws each row and looks up a contact
 * nickname and an avatar for its number.
 */
package com.dalvozo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.beldanix.amsip.IAmsipService;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.util.datamodel.HistoryListItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment {
	ContentResolver cr;
	/**
	 * STATE_ALL and STATE_MISSED are values for the list filter mState, while the three call-state
	 * values below classify a single row; the two sets share the numbers 0 and 1 but belong to
	 * different comparisons.
	 */
	Integer STATE_ALL = 0;
	Integer STATE_MISSED = 1;
	Integer STATE_OUTGOING_CALL = 0;
	Integer STATE_INCOMING_CALL = 1;
	Integer STATE_MISSED_CALL = 2;
	/**
	 * Static, so the chosen filter is shared by every instance of this fragment; onActivityCreated
	 * resets it to STATE_ALL.
	 */
	public static int mState;
	Activity mActiviy;
	ImApp mApp = null;
	private ListView mCallLog_listview;
	private ImageView imgNoHistory;
	TextView mTxtAll;
	TextView mTxtMissed;
	TextView mTxtClear;
	SimpleAdapterWithDesc mSchedule;
	ListAdapter mAdapter;
	private AlertDialog mAlertDialog = null;
	/**
	 * The same list object is handed to ListAdapter, so rows added through mAdapter.addItem appear
	 * here, and the click handler can index it by list position.
	 */
	ArrayList<HistoryListItem> list = null;
	ArrayList<HashMap<String, String>> listItem;
	private int flag = 0;
	
	/**
	 * Only inflates the layout and caches the activity, application and content resolver; the
	 * views are looked up later, in onActivityCreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.calllog_layout, container, false);
		mActiviy = getActivity();
		mApp = (ImApp)mActiviy.getApplication();

		cr = getActivity().getContentResolver();
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActiviy = getActivity();
		mCallLog_listview = (ListView) getView().findViewById(R.id.ListView_calllogs);
		imgNoHistory = (ImageView)getView().findViewById(R.id.imgNoHistory);
		list = new ArrayList<HistoryListItem>();
		// Starts with an empty list, and the no-history image stays visible until a reload adds a
		// row.
		mAdapter = new ListAdapter(mActiviy, list);
		mCallLog_listview.setAdapter(mAdapter);
		imgNoHistory.setVisibility(View.VISIBLE);
		mCallLog_listview.setClickable(true);
		mCallLog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				if(list!=null)
				{
					// The position indexes the same list the adapter draws, so this picks the
					// tapped row's stripped number.
					String val = list.get(position).txtNumber;
					Log.i("FragmentCallLog", "Selected Call Log: " + val);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.icon_call);					
					builder.setTitle(getString(R.string.description_dial_button));
					builder.setMessage(val);
					
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Clears mAlertDialog so onPause has nothing left to dismiss,
									// and starts the call only when a service instance is
									// returned.
									final IAmsipService _service = AmsipService.getService();
									mAlertDialog = null;
									if(_service != null) {					
										_service.initiateOutgoingCall(val);
									}
								}
					});
					
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mAlertDialog = null;
								}
					});
					// Kept so that onPause can dismiss a dialog that is still open when the
					// fragment pauses.
					mAlertDialog = builder.show();
				}
			}
		});
		listItem = new ArrayList<HashMap<String, String>>();

		mState = STATE_ALL;

		// These labels are found through the activity, not through the fragment's own view.
		mTxtAll = (TextView) getActivity().findViewById(R.id.txtHistoryAll);
		mTxtMissed = (TextView) getActivity().findViewById(R.id.txtHistoryMissed);
		mTxtClear = (TextView) getActivity().findViewById(R.id.txtHistoryClear);
		mTxtAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAll();
			}
		});
		mTxtMissed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMissed();
			}
		});
		mTxtClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClear();
			}
		});
	}

	/**
	 * Queues a full rebuild rather than an in-place update: a fresh list and adapter replace the
	 * old ones, then every call-log row is read, described and added if it passes the mState
	 * filter.
	 */
	public void initialListItem(){
		AndroidUtility.RunOnUIThread(new Runnable(){
			@Override
			public void run() {
				// A fragment that left its activity within the delay has no list to fill.
				if(mActiviy != null && isAdded())
				{
					flag = 1;
					// Replacing list and mAdapter together keeps the click handler's list and the
					// adapter's data the same object.
					list = new ArrayList<HistoryListItem>();				
					mAdapter = new ListAdapter(mActiviy, list);
					mCallLog_listview.setAdapter(mAdapter);
					imgNoHistory.setVisibility(View.VISIBLE);
					CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
					lDB.open();
					Cursor lCL = lDB.fetchAllCallLog();
					if(lCL != null)
					{
						lCL.moveToFirst();
						while(!lCL.isAfterLast()){
							HistoryListItem itemHistory = new HistoryListItem();
							Log.i("FragmentCallLog", "start_date " + lCL.getString(lCL.getColumnIndex("start_date")));
							Log.i("FragmentCallLog", "end_date " + lCL.getString(lCL.getColumnIndex("end_date")));
							Log.i("FragmentCallLog", "aor " + lCL.getString(lCL.getColumnIndex("aor")));
							Log.i("FragmentCallLog", "description " + lCL.getString(lCL.getColumnIndex("description")));
							Log.i("FragmentCallLog", "isincoming " + lCL.getString(lCL.getColumnIndex("isincoming")));
							
							// Dates are stored as text and parsed to milliseconds; a non-numeric
							// value throws NumberFormatException.
							long start_date = Long.valueOf(lCL.getString(lCL.getColumnIndex("start_date")));
							long end_date = Long.valueOf(lCL.getString(lCL.getColumnIndex("end_date")));
							String val = lCL.getString(lCL.getColumnIndex("aor"));
							// Strip the SIP address down to the bare number
							val = val.replace("<", "").replace("sip:", "").replace("@203.0.113.10", "").replace(">", "");
							// The stripped value is both the number shown and the key the adapter
							// uses for the contact and avatar lookups.
							itemHistory.txtNumber = val;
							Calendar cal_start = new GregorianCalendar();
							cal_start.setTimeInMillis(start_date);
							Calendar cal_now = new GregorianCalendar();
							long now = cal_now.getTimeInMillis();
							
							String description = "";
							// Relative wording is used only when the start falls on the same day
							// of month and is less than 86,400,000 ms (24 hours) old. For example,
							// a call at 09:00 seen at 09:05 reads like "5 minutes ago", while one
							// at 23:50 seen at 00:10 fails the day check and goes to the else
							// branch.
							if((cal_start.get(Calendar.DAY_OF_MONTH) == cal_now.get(Calendar.DAY_OF_MONTH)) && (now - start_date) < 1000 * 3600 *24)
							{											
								description = DateUtils.getRelativeTimeSpanString(start_date, now, DateUtils.MINUTE_IN_MILLIS).toString() + " ";
							}
							else
							{
								// A start on the same day shows only the time; otherwise only the
								// date is shown.
								description =  DateUtils.formatSameDayTime(start_date, now, DateFormat.MEDIUM, DateFormat.SHORT).toString() + " ";
							}
							itemHistory.txtTime = description;
							int incoming_or_outgoing_or_missed;
							// An isincoming value of "0" marks an outgoing call. An incoming call
							// with a nonzero end_date counts as answered, and one whose end_date
							// is 0 counts as missed.
							if(lCL.getString(lCL.getColumnIndex("isincoming")).compareTo("0") == 0)
							{
								incoming_or_outgoing_or_missed = STATE_OUTGOING_CALL;
								itemHistory.txtState = "outgoing";
							}
							else
							{
								if(end_date != 0)
								{
									incoming_or_outgoing_or_missed = STATE_INCOMING_CALL;
									itemHistory.txtState = "incoming";
								}
								else
								{
									itemHistory.txtState = "missed";
									incoming_or_outgoing_or_missed = STATE_MISSED_CALL;
								}
							}
							// With the All filter every row is added; with Missed only rows
							// classified as missed are added, so the no-history image stays up
							// when no row qualifies.
							if(mState ==  STATE_ALL)
							{
								mAdapter.addItem(itemHistory);
								imgNoHistory.setVisibility(View.GONE);
							}
							else
							{
								if(incoming_or_outgoing_or_missed == STATE_MISSED_CALL){
									mAdapter.addItem(itemHistory);
									imgNoHistory.setVisibility(View.GONE);
								}
							}
							lCL.moveToNext();
						}
						// The cursor and database are closed before the adapter is notified, once,
						// for the whole batch.
						lCL.close();
					}
					lDB.close();
					mAdapter.notifyDataSetChanged();
					flag = 0;
				}
			}
		});
	}

	/**
	 * Dismisses any open redial dialog so it does not outlive the paused screen.
	 */
	public void onPause() {
		if(mAlertDialog != null)
		{
			mAlertDialog.dismiss();
		}
		mAlertDialog = null;
		super.onPause();
	}

	/**
	 * Each resume queues a runnable, with a delay argument, that calls initialListItem, which in
	 * turn queues the actual rebuild.
	 */
	public void onResume() {
		super.onResume();
		// Reload the call log after a delay
		AndroidUtility.RunOnUIThread(new Runnable(){

			@Override
			public void run() {
				try{
					initialListItem();
				}catch(Exception e){
					e.printStackTrace();
				}	
			}
			
		}, 8000);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_deletecalllogs, menu);
	}
	
	/**
	 * Deletes every call-log row for the delete menu item and reports it handled; any other item
	 * returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.menu_deletecalllogs:
				CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
				lDB.open();
				lDB.deleteAll();
				lDB.close();
				break;
			default:
				retVal = false;
				break;
		}
		return retVal;
	}
	
	/**
	 * Selects the All filter, swaps the two label backgrounds to mark which one is active, and
	 * rebuilds the list.
	 */
	public void onAll(){
		mState = STATE_ALL;
		mTxtAll.setBackgroundResource(R.drawable.history_all_sel);
		mTxtMissed.setBackgroundResource(R.drawable.history_missed_desel);
		initialListItem();
	}
	
	public void onMissed()
	{
		mState = STATE_MISSED;
		mTxtAll.setBackgroundResource(R.drawable.history_all_desel);
		mTxtMissed.setBackgroundResource(R.drawable.history_missed_sel);
		initialListItem();
	}
	
	/**
	 * Empties the call-log database and then rebuilds, which leaves an empty list with the
	 * no-history image showing.
	 */
	public void onClear()
	{
		CallLogDB lDB = new CallLogDB(getActivity().getApplication().getApplicationContext());
		lDB.open();
		lDB.deleteAll();
		lDB.close();
		
		initialListItem();
	}

	/**
	 * Copies each row's accessibility text into the state image's content description, so the
	 * image is announced with that text.
	 */
	public class SimpleAdapterWithDesc extends SimpleAdapter {
		public SimpleAdapterWithDesc(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			//get the strings
			TextView txtView = (TextView)view.findViewById(R.id.clitem_accessibility);
					
			ImageView imgView = (ImageView)view.findViewById(R.id.clitem_img);
			imgView.setContentDescription(txtView.getText());
			return view;
		}

	}
	
	/**
	 * Draws HistoryListItem rows from mData, which is the fragment's own list when the adapter is
	 * built with the two-argument constructor.
	 */
	private class ListAdapter extends BaseAdapter{

		Context mContext;
		ArrayList<HistoryListItem> mData = new ArrayList<HistoryListItem>();
		ViewHolder holder;
		public ListAdapter(Context context) {
			mContext = context;
			
		}
		public ListAdapter(Context c,ArrayList<HistoryListItem> list) {
			mContext = c;
			this.mData = list;
		}
		/**
		 * Does not notify; callers add a batch of rows and call notifyDataSetChanged afterwards.
		 */
		public void addItem( HistoryListItem item ) {
			mData.add(item);
	    }
		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
	    }
		public int getCount() {
			return mData==null?0:mData.size();
		}
		public Object getItem(int position) {
			return mData==null?null:mData.get(position);
		}

		/**
		 * Row ids are simply the positions.
		 */
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses a recycled row's ViewHolder from its tag, so child views are only looked up when
		 * a row is first inflated.
		 */
		public View getView(int position, View convertview, ViewGroup parent){
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(convertview == null)
			{
				convertview = li.inflate(R.layout.calllogitem_layout, parent, false);
				
				holder = new ViewHolder();
				holder.txtContact = (TextView)convertview.findViewById(R.id.clitem_contact);
				holder.txtNumber = (TextView)convertview.findViewById(R.id.clitem_aor);
				holder.txtTime = (TextView)convertview.findViewById(R.id.clitem_description);
				holder.imgProfile = (ImageView) convertview.findViewById(R.id.clitem_imgProfile);
				holder.imgState = (ImageView)convertview.findViewById(R.id.clitem_img);
				convertview.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertview.getTag();
			}
			holder.txtNumber.setText(mData.get(position).txtNumber);
			holder.txtTime.setText(mData.get(position).txtTime);
			
			// The state icon is chosen from the text that initialListItem set for the row.
			String strState = mData.get(position).txtState;
			if(strState.equals("incoming"))
			{
				holder.imgState.setBackgroundResource(R.drawable.coming_call);
			}
			else if(strState.equals("outgoing"))
			{
				holder.imgState.setBackgroundResource(R.drawable.going_call);
			}
			else if(strState.equals("missed"))
			{
				holder.imgState.setBackgroundResource(R.drawable.missedcall);
			}
			
			// The number plus a fixed domain forms the contact username. The nickname is column 1
			// of the projection, and the bare number is shown when no contact matches or the query
			// returns null.
			String address = mData.get(position).txtNumber + "@im-host.example";
			Cursor cFriend = mActiviy.getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[]{
					"subscriptionType", "nickname", "type", "subscriptionMessage"
			}, "username=?", new String[]{address}, null);
			String nickName = null;
			if(cFriend != null && cFriend.moveToFirst())
			{
				nickName = cFriend.getString(1);
			}
			else
			{
				nickName = mData.get(position).txtNumber;
			}

			if(cFriend != null)
			{
				cFriend.close();
			}
			holder.txtContact.setText(nickName);
			
			// The avatar is requested with the same address string as its key.
			ImageLoader.getInstance().displayImage(mData.get(position).txtNumber + "@im-host.example",
					holder.imgProfile, ImApp.getInstance().avatar_imageloader_options);
			return convertview;
		}
		class ViewHolder{
			TextView txtContact;
			TextView txtNumber;
			TextView txtTime;
			ImageView imgProfile;
			ImageView imgState;
		}
	}

}
