/*
 * Lists phone numbers offered for purchase, filtered by the country, prefix and max_rate extras,
 * and shows the account balance. onCreate shows a progress dialog and starts two requests at once:
 * a number search handled by SearchNumberHttpHandler and a balance query handled by
 * GetBalanceHttpHandler. The search results become DashboardListItem rows in a ListAdapter that
 * shares this activity's list. Each row's buy button sends buyNumber for that row's id through
 * BuyHttpHandler, and a successful purchase finishes the screen. All three handlers share one
 * progress dialog and report errors as toasts.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
public class SearchNumberActivity extends BaseActivity implements
		View.OnClickListener {
	private long mProviderId;
	/**
	 * Each filter stays an empty string unless the matching intent extra is present, and it is
	 * sent to the search in that form.
	 */
	private String country = "";
	private String prefix = "";
	private String max_rate = "";
	ListView listview;
	ListAdapter mAdapter;
	TextView txtBalance;
	Activity mActivity;
	private MainProgress mProgressDlg = null;
	/**
	 * The adapter is given this same list instance, so items added through addItem also appear
	 * here.
	 */
	ArrayList<DashboardListItem> list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_number_activity);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.str_did_list));
	
		mActivity = this;
		mApp = (ImApp) mActivity.getApplication();

        mProviderId = mPref.getLong("PicaProviderID", -1);
        
		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");

        listview = (ListView) findViewById(R.id.listview);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        
        list = new ArrayList<DashboardListItem>();
		mAdapter = new ListAdapter(mActivity,list);
		listview.setAdapter(mAdapter);
        
        Intent intent = getIntent();
		if(intent.hasExtra("country")) {
			country = intent.getStringExtra("country");
		}
		if(intent.hasExtra("prefix")) {
			prefix = intent.getStringExtra("prefix");
		}
		if(intent.hasExtra("max_rate")) {
			max_rate = intent.getStringExtra("max_rate");
		}
		
		// The dialog is not shown if the activity is already finishing.
		if (!isFinishing()) {
			if (mProgressDlg != null) {
				mProgressDlg.show();
			}
		}
		
		// The search and balance requests run at the same time and both hide the same dialog. The
		// first reply to arrive hides it, even while the other request is still pending.
		SearchNumberHttpHandler httpHandler = new SearchNumberHttpHandler();
		SipWebAPIUtility.getSearchNumber(country,prefix,max_rate, mActivity, httpHandler);
		
		GetBalanceHttpHandler getBalanceHandler = new GetBalanceHttpHandler();
		SipWebAPIUtility.getBalance(mActivity, getBalanceHandler);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtCategory:
			finish();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
        	finish();
            break;
        default:
        	break;
        }

        return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the reply to a purchase. Success toasts and closes the list, and a failure shows the
	 * server's message or a generic error.
	 */
	private class BuyHttpHandler extends AsyncHttpResponseHandler {
		private String msg;

		public BuyHttpHandler() {
		}

		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
		}

		@Override
		public void onSuccess(String response) {
			// hide() rather than dismiss() keeps the dialog object reusable for later requests.
			if (mProgressDlg != null)
				mProgressDlg.hide();

			try {
				JSONObject responseObject = new JSONObject(response);
				String success = responseObject.getString("success");
				
				if(success.equals("true")) {
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.success),true);
							mActivity.finish();
						}
					});
				} else {
					msg = responseObject.getString("msg");
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity,msg,true);
						}
					});
				}
			} catch (Exception e) {
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
					}
				});
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (mProgressDlg != null)
				mProgressDlg.hide();
			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
				}
			});
		}

	}
	
	private class GetBalanceHttpHandler extends AsyncHttpResponseHandler {
		private String msg;

		public GetBalanceHttpHandler() {
		}

		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
		}

		@Override
		public void onSuccess(String response) {
			if (mProgressDlg != null)
				mProgressDlg.hide();

			try {
				JSONObject responseObject = new JSONObject(response);
				String success = responseObject.getString("success");
				
				if(success.equals("true")) {
					// The balance string is shown as returned, after a currency sign and a space;
					// for example "250" becomes "₦ 250".
					String balance = responseObject.getString("balance");
					
					txtBalance.setText("₦ "+balance);
				} else {
					msg = responseObject.getString("msg");
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity,msg,true);
						}
					});
				}
			} catch (Exception e) {
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
					}
				});
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (mProgressDlg != null)
				mProgressDlg.hide();
			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
				}
			});
		}

	}
	
	private class SearchNumberHttpHandler extends AsyncHttpResponseHandler {
		/**
		 * Carries the server's message into the Runnable that shows the toast.
		 */
		private String msg;

		public SearchNumberHttpHandler() {
		}

		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
		}

		@Override
		public void onSuccess(String response) {
			if (mProgressDlg != null)
				mProgressDlg.hide();
			
			try {
				JSONObject responseObject = new JSONObject(response);
				String success = responseObject.getString("success");
				
				if(success.equals("true")) {
					// Each entry maps id to did_id, did to txt1 and fixrate to txt3, and the
					// button is labelled with str_buy. optString returns "" for missing keys, so a
					// sparse entry still makes a row. For example
					// [{"id":"7","did":"123","fixrate":"5"}] yields one row showing "123" and "5"
					// whose button buys id 7.
					JSONArray arrayJSON = responseObject.getJSONArray("data");
					for (int i = 0; i < arrayJSON.length(); i++) {
						JSONObject c = arrayJSON.getJSONObject(i);
						DashboardListItem item = new DashboardListItem();
						item.did_id = c.optString("id");
						item.txt1 = c.optString("did");
						item.txt3 = c.optString("fixrate");
						item.btnName = mActivity.getResources().getString(R.string.str_buy);
						mAdapter.addItem(item);
					}
					
					// The adapter is notified once after all rows are added rather than once per
					// row.
					mAdapter.notifyDataSetChanged();
				} else {
					msg = responseObject.getString("msg");
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity,msg,true);
						}
					});
				}
			} catch (Exception e) {
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
					}
				});
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (mProgressDlg != null)
				mProgressDlg.hide();
			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(mActivity,mActivity.getResources().getString(R.string.alert_operation_failed),true);
				}
			});
		}

	}
	
	private class ListAdapter extends BaseAdapter {
		/**
		 * The default empty list is replaced by the two-argument constructor. With the
		 * one-argument constructor the adapter keeps its own private list.
		 */
		ArrayList<DashboardListItem> mData = new ArrayList<DashboardListItem>();
		Context mContext;
		ViewHolder holder;

		public ListAdapter(Context context) {
			mContext = context;
		}

		public ListAdapter(Context c, ArrayList<DashboardListItem> list) {
			mContext = c;
			mData = list;
		}

		public void addItem(DashboardListItem item) {
			mData.add(item);
		}

		public void removeAll() {
			mData.clear();
			this.notifyDataSetChanged();
		}

		public int getCount() {
			// A null list counts as zero rows.
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row layout is inflated only when no recycled view is offered. Otherwise the cached
		 * ViewHolder is fetched from the view's tag. The holder field is overwritten on every call
		 * and only refers to the row currently being bound.
		 */
		public View getView(int position, View convertview, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

			if (convertview == null) {
				convertview = li.inflate(R.layout.dashboart_list_item, parent,
						false);
				holder = new ViewHolder();

				holder.tv1 = (TextView) convertview.findViewById(R.id.txt1);
				holder.tv2 = (TextView) convertview.findViewById(R.id.txt2);
				holder.tv3 = (TextView) convertview.findViewById(R.id.txt3);
				holder.tv4 = (TextView) convertview.findViewById(R.id.txt4);
				holder.btnAction = (TextView) convertview.findViewById(R.id.btnAction);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}

			holder.tv1.setText(mData.get(position).txt1);
			holder.tv2.setText(mData.get(position).txt2);
			// "-" in txt2 means there is no second line. Visibility is set in both branches
			// because a recycled row keeps whatever visibility it had before.
			if(mData.get(position).txt2.equals("-")) {
				holder.tv2.setVisibility(View.GONE);
			} else {
				holder.tv2.setVisibility(View.VISIBLE);
			}
			holder.tv3.setText(mData.get(position).txt3);
			holder.tv4.setText(mData.get(position).txt4);
			holder.btnAction.setText(mData.get(position).btnName);
			// "-" as the button name marks a row without an action: the button is hidden and tv4
			// is shown in its place. Otherwise the button is shown and tv4 is hidden. The click
			// listener is replaced on every bind, so a recycled row always buys the number at its
			// current position.
			if(mData.get(position).btnName.equals("-")) {
				holder.btnAction.setVisibility(View.GONE);
				holder.tv4.setVisibility(View.VISIBLE);
			} else {
				holder.btnAction.setVisibility(View.VISIBLE);
				holder.btnAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed and then shown again so repeated taps reuse one
						// dialog. The purchase then starts for the tapped row's did_id.
						if (mProgressDlg != null)
							mProgressDlg.dismiss();
						mProgressDlg.show();
						
						BuyHttpHandler buyHandler = new BuyHttpHandler();
						SipWebAPIUtility.buyNumber(mData.get(position).did_id, mActivity, buyHandler);
					}
				});
				holder.tv4.setVisibility(View.GONE);
			}

			return convertview;
		}
		
		/**
		 * Caches the row's five text views so findViewById runs once per inflated row and not on
		 * every bind.
		 */
		class ViewHolder {
			TextView tv1;
			TextView tv2;
			TextView tv3;
			TextView tv4;
			TextView btnAction;
		}

	}
	
}
