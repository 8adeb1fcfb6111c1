/*
 * Shows the user's charge records for a chosen period in a list. onCreate builds the list and
 * progress dialog and calls getChargeList, which sends the period in hours through
 * SipWebAPIUtility. GetChargeListHttpHandler parses the JSON reply into DashboardListItem rows and
 * appends them to the adapter that was current when its request started. Tapping the period label
 * opens a dialog with day, week and month rows; choosing a different one updates period_pos and
 * the label, then requests the list again. The label text, not period_pos, decides the hours sent.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;
import com.dalvozo.util.datamodel.DashboardListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChargesActivity extends BaseActivity implements View.OnClickListener {

	TextView txtCategory;
	ListView lstChargesList;
	private ArrayList<DashboardListItem> list;
	/**
	 * Selected period: 0 for day, 1 for week, 2 for month. It marks the dialog's current row and
	 * makes taps on that row do nothing.
	 */
	int period_pos = 0;
	Activity mActivity;
	private long mProviderId;
	/**
	 * Shown while a request runs; both handler callbacks hide it.
	 */
	private MainProgress mProgressDlg = null;
	private ListAdapter mAdapter =null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charges_activity);
		
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		setActionBarTitle(getString(R.string.str_charges));
		mActivity = this;
		
		mApp = (ImApp) mActivity.getApplication();
		
		// -1 when no provider id is stored.
		mProviderId = mPref.getLong("PicaProviderID", -1);
	
		
		mProgressDlg = new MainProgress(mActivity);
        mProgressDlg.setMessage("");
		
		txtCategory = (TextView)findViewById(R.id.txtCategory);
		txtCategory.setOnClickListener(this);
		
		lstChargesList = (ListView)findViewById(R.id.lstChargesList);
		list = new ArrayList<DashboardListItem>();
		mAdapter = new ListAdapter(mActivity,list);
		lstChargesList.setAdapter(mAdapter);
		
		// The first request runs with whatever text the layout puts in txtCategory, which
		// getChargeList turns into hours.
		getChargeList();
	}

	private void getChargeList()
	{
		// Each request starts from a new empty list and adapter, so results from different periods
		// are not mixed. The reply handler appends to the adapter of its own request.
		list = new ArrayList<DashboardListItem>();
		mAdapter = new ListAdapter(mActivity,list); 
		lstChargesList.setAdapter(mAdapter);
		
		// Hiding before showing keeps a single dialog on screen when a new request starts while an
		// earlier one is still running.
		if(mProgressDlg != null)
			mProgressDlg.hide();
		
		mProgressDlg.show();
		
		
		// Must be created after the new adapter is installed above, because the handler copies
		// mAdapter when it is constructed.
		GetChargeListHttpHandler httpHandler = new GetChargeListHttpHandler();
		
		// Hours sent to the server are read from the label text: day 24, week 24 × 7 = 168, month
		// 24 × 30 = 720. A label that matches none of them keeps 24.
		int getValue = 24;
		
		if(txtCategory.getText().toString().contains(mActivity.getResources().getString(R.string.str_1_day)))
			getValue = 24;
		else if(txtCategory.getText().toString().contains(mActivity.getResources().getString(R.string.str_1_week)))
			getValue = 24 * 7;
		else if(txtCategory.getText().toString().contains(mActivity.getResources().getString(R.string.str_1_month)))
			getValue = 24 * 30;
		
		
		// The hours go as decimal text, for example "168" for a week.
		SipWebAPIUtility.getChargeList(""+getValue,mActivity, httpHandler);
	}
	
	
	public void onResume()
	{
		super.onResume();
		// Published so global code can reach the screen in front; it is cleared again in onPause.
		GlobalConstrants.foregroundActivity = this;
	}
	
	public void onPause()
	{
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.txtCategory:
			
				final Dialog dlg = new Dialog(this);		    	
		    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	dlg.setContentView(R.layout.period_category);
		    	// A transparent window background, so only the layout's own shape shows.
		    	dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		    	
		    
		    	final RelativeLayout lyt_day = (RelativeLayout) dlg.findViewById(R.id.lyt_day);
		    	final RelativeLayout lyt_week = (RelativeLayout) dlg.findViewById(R.id.lyt_week);
		    	final RelativeLayout lyt_month = (RelativeLayout) dlg.findViewById(R.id.lyt_month);
		    	final ImageView img_day = (ImageView) dlg.findViewById(R.id.img_day);
		    	final ImageView img_week = (ImageView) dlg.findViewById(R.id.img_week);
		    	final ImageView img_month = (ImageView) dlg.findViewById(R.id.img_month);
		    	// Marks the current period's row as selected and the other two as unselected when
		    	// the dialog opens.
		    	if(period_pos ==0)
		    	{
		    		img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
		    		img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    		img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    	}
		    	else  if(period_pos ==1)
		    	{
		    		img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
		    		img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    		img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    	} 
		    	else  if(period_pos ==2)
		    	{
		    		img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
		    		img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    		img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		    	}
		    	
		    	lyt_day.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			    		// Tapping the row that is already selected does nothing and leaves the
			    		// dialog open.
			    		if(period_pos !=0)
			    		{
			    			img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
			    			img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			period_pos =0;
			    			try{
			    				// The dismiss is guarded so a failure here still lets the label
			    				// and the list update.
			    				dlg.dismiss();
			    			}catch (Exception e) {
			    				e.printStackTrace();
							}
			    			// The label must change before getChargeList, which reads the hours
			    			// back from this text.
			    			txtCategory.setText(mActivity.getResources().getString(R.string.str_1_day));
			    			getChargeList();
			    		}						
					}
				});
		    	
		    	lyt_week.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			    		// Same steps as the day row, with period 1 and the week label, so the
			    		// request asks for 168 hours.
			    		if(period_pos !=1)
			    		{
			    			img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
			    			img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			period_pos =1;
			    			try{
			    				dlg.dismiss();
			    			}catch (Exception e) {
			    				e.printStackTrace();
							}
			    			txtCategory.setText(mActivity.getResources().getString(R.string.str_1_week));
			    			getChargeList();
			    		}						
					}
				});
		    	
		    	lyt_month.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			    		// Same steps with period 2 and the month label, so the request asks for
			    		// 720 hours.
			    		if(period_pos !=2)
			    		{
			    			img_month.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
			    			img_week.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			img_day.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			    			period_pos =2;
			    			try{
			    				dlg.dismiss();
			    			}catch (Exception e) {
			    				e.printStackTrace();
							}
			    			txtCategory.setText(mActivity.getResources().getString(R.string.str_1_month));
			    			getChargeList();
			    		}						
					}
				});
		    	
		    	
				dlg.show();
			
			break;
			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		int id = item.getItemId();
		switch (id) {
		// Home closes the screen; the item is still passed on to the superclass.
		case (android.R.id.home):
			finish();						
			break;
		default:
			break;			
	    }
	    return super.onOptionsItemSelected(item);

	}

	private class GetChargeListHttpHandler extends AsyncHttpResponseHandler
    {
    	/**
    	 * Copied when the handler is constructed, just after getChargeList installed a new
    	 * adapter. A late reply for an earlier period therefore fills that earlier adapter, which
    	 * is no longer shown.
    	 */
    	private final ListAdapter adapter = mAdapter;

    	public GetChargeListHttpHandler() 
    	{	
    		
    		
    	}

    	@Override
		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);

		}
    	
    	/**
    	 * Holds the server message so the UI-thread Runnable below can read it.
    	 */
    	private String msg;
    	
    	@Override
    	public void onSuccess(String cont) 
		{
    		if(mProgressDlg != null)
        		mProgressDlg.hide();
    		
    		try {
				
    			JSONObject jsonMain = new JSONObject(cont);
    			
    			// Only a "success" value that reads as "true" fills the list; anything else shows
    			// the server's msg as a toast.
    			if(jsonMain.getString("success").equals("true"))
    			{
    			
    				JSONArray jsonArray = jsonMain.getJSONArray("data");
    	    		
	    			
	    			for (int i = 0; i < jsonArray.length(); i++) {
	                    JSONObject c = jsonArray.getJSONObject(i);
	                  
	                  DashboardListItem mItem;
	                    
	                  mItem = new DashboardListItem();
	                  
	                  
	                  // optString returns the text "null" for a JSON null and "" for a missing
	                  // key, so both end up as an empty first line.
	                  if(c.optString("calledstation") !=null && !c.optString("calledstation").equals("null") )
	                	  mItem.txt1 = c.optString("calledstation");
	                  else
	                	  mItem.txt1 = "";
	                  
	                  mItem.txt2 = c.optString("starttime");
	                  mItem.txt3 = c.optString("duration");
	                  mItem.txt4 = c.optString("charge");
	                  // Items are appended without a refresh; one notifyDataSetChanged after the
	                  // loop redraws the list once.
	                  adapter.addItem(mItem);
	                }
	    			
    				adapter.notifyDataSetChanged();
    			}
    			else
    			{
    				
					msg = jsonMain.getString("msg");
					AndroidUtility.RunOnUIThread(new Runnable()
					{
						public void run()
		        		{		  
							GlobalFunc.showToast(mActivity, msg, true);
						}
					});

    			}
			} catch (Exception e) {
				
				// Any parse error, such as a missing "success" or "data" key, shows the generic
				// failure toast instead of the list.
				AndroidUtility.RunOnUIThread(new Runnable()
				{
					public void run()
	        		{
						GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
					}
				});
				
			}
			
			
		}
		
		/**
		 * For a network or HTTP failure, the handler closes the progress dialog and shows the
		 * generic failure toast; the list stays empty.
		 */
		@Override
		public void onFailure(Throwable error, String content) 
		{
			if(mProgressDlg != null)
        		mProgressDlg.hide();

			
			AndroidUtility.RunOnUIThread(new Runnable()
			{
				public void run()
        		{
					GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
				}
			});
		}
    }
    
    /**
     * Shows each DashboardListItem as a row with txt1 to txt3, plus either txt4 or an action
     * button.
     */
    private  class ListAdapter extends BaseAdapter {    	
    	
    	ArrayList<DashboardListItem> mData = new ArrayList<DashboardListItem>();
    	
    	Context mContext;
    	
    	public ListAdapter(Context context)
    	{    	
    		mContext=context;    		
    	}
    	
    	/**
    	 * Keeps the caller's list object itself, so items added through addItem also appear in the
    	 * activity's list field.
    	 */
    	public ListAdapter(Context c,ArrayList<DashboardListItem> list)
    	{    	
    		mContext=c;
    		mData = list;    		
    	}
    	
    	/**
    	 * Does not notify; the caller calls notifyDataSetChanged after adding a batch.
    	 */
    	public void addItem(final DashboardListItem item) {
            mData.add(item);
        }

	    public void removeAll() {
	    	mData.clear();
	        notifyDataSetChanged();
	    }
        
        @Override
        public int getCount() {
        	// A null list counts as empty instead of throwing.
        	return (mData == null)? 0:mData.size();
        }

        @Override
        public Object getItem(int position) {
            return (mData==null)? null:mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
    	/**
    	 * A single holder field reused by every getView call. Each call sets it from a new inflate
    	 * or from the row's tag before using it.
    	 */
    	ViewHolder holder;

        public View getView(int position, View convertview, ViewGroup parent) {
        	
        	 LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	 // A recycled row already carries its holder in its tag, so the id lookups run only
        	 // when a row is first inflated.
        	 if(convertview==null)
        	 {
		        	convertview = li.inflate(R.layout.dashboart_list_item, parent, false);

		        	holder = new ViewHolder();

		        	holder.tv1 = (TextView)convertview.findViewById(R.id.txt1);
		        	holder.tv2 = (TextView)convertview.findViewById(R.id.txt2);
		        	holder.tv3 = (TextView)convertview.findViewById(R.id.txt3);
		        	holder.tv4 = (TextView)convertview.findViewById(R.id.txt4);
		        	holder.btnAction = (TextView)convertview.findViewById(R.id.btnAction);
		        	
		        	convertview.setTag(holder);
	     	}
	     	else
	     	{
	     		holder = (ViewHolder)convertview.getTag();
	     	}	
		           
        	   holder.tv1.setText(mData.get(position).txt1);
         	   holder.tv2.setText(mData.get(position).txt2);
         	  // A txt2 of "-" hides that line. Otherwise it is made visible again, because
         	  // recycled rows may have hidden it.
         	  if(mData.get(position).txt2.equals("-"))
         	   {
         		  holder.tv2.setVisibility(View.GONE);
         	   }
         	   else{
         		  holder.tv2.setVisibility(View.VISIBLE);
         	   }
         	   holder.tv3.setText(mData.get(position).txt3);
         	   holder.tv4.setText(mData.get(position).txt4);
         	   
         	  holder.btnAction.setText(mData.get(position).btnName);
         	   // A btnName of "-" means no button, so tv4 shows instead. Any other name shows the
         	   // button and hides tv4. Both views are set on every call so recycled rows never
         	   // keep an old state.
         	   if(mData.get(position).btnName.equals("-"))
         	   {
         		  holder.btnAction.setVisibility(View.GONE);
         		  holder.tv4.setVisibility(View.VISIBLE);
         	   }
         	   else{
         		  holder.btnAction.setVisibility(View.VISIBLE);
         		 holder.tv4.setVisibility(View.GONE);
         	   }
		          
			return convertview;
        }
        
      
        
        
        
        class ViewHolder {
            TextView tv1,tv2,tv3,tv4;
            TextView btnAction;
        }
    } 
}
