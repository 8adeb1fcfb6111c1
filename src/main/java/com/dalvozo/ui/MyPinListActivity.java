/*
 * Lists the user's conference numbers with their PINs and lets each row be deleted. onCreate binds
 * a ListAdapter to the list field, and the adapter keeps that same ArrayList, so rows appended
 * through the adapter land in list. getSearchPin's response is parsed by SearchPinHttpHandler,
 * which appends one row per element of "data" and refreshes once. A row's delete button sends
 * deletePin with that row's conference number; on success DeletePinHttpHandler swaps in an empty
 * list and adapter and runs the search again, so the screen is reloaded from the server rather
 * than edited locally. The progress dialog is shown before each request and dismissed by both
 * handlers' callbacks.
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
public class MyPinListActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Held as the Context for the adapter, handlers and toasts that run outside onCreate.
     */
    Activity mActivity;
    private long mProviderId;
  
    ListView lstPinList;
    private ListAdapter mAdapter;
    /**
     * The adapter's mData points to this same list; the delete handler replaces both together so
     * they keep pointing at one list.
     */
    private ArrayList<DashboardListItem> list;
    
    private MainProgress mProgressDlg = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_pinlist_activity);
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.str_my_conference_pinlist));
        
        mActivity = this;
        mApp = ((ImApp) mActivity.getApplication());
        
        mProviderId = mPref.getLong("PicaProviderID", -1);
        
        mProgressDlg = new MainProgress(mActivity);
        mProgressDlg.setMessage("");
        
        lstPinList = (ListView)findViewById(R.id.lstPinList);
        list = new ArrayList<DashboardListItem>();
        // Uses the two-argument constructor, so the adapter shares list instead of its own empty
        // default.
        mAdapter = new ListAdapter(mActivity, list);
        lstPinList.setAdapter(mAdapter);

        // Dismissing first means show always starts from a closed dialog, even when an earlier
        // request left it open.
        if (mProgressDlg != null)
            mProgressDlg.dismiss();
        mProgressDlg.show();

        SearchPinHttpHandler httpHandler = new SearchPinHttpHandler();
        // Rows appear only when SearchPinHttpHandler parses the response; until then the list is
        // empty.
        SipWebAPIUtility.getSearchPin(mActivity, httpHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Publishes this screen in the shared static while it is visible; onPause clears it.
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
        // Opens the single-number screen on top of this list.
        case R.id.lytMyNumber:
            Intent intent = new Intent(mActivity, MyNumberActivity.class);
            startActivity(intent);

            break;
            
        }
    }        
    
    /**
     * Binds DashboardListItem rows to list items; it reads its data list directly, so changes to
     * the list show after notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter 
    {
        Context mContext;
        /**
         * This default list is kept only by the one-argument constructor; the two-argument one
         * replaces it with the caller's list.
         */
        ArrayList <DashboardListItem> mData = new ArrayList<DashboardListItem>();

        public ListAdapter(Context context) 
        {
            mContext = context;
        }
        
        public ListAdapter(Context c, ArrayList<DashboardListItem> list)
        {
            this.mContext = c;
            mData = list;
        }

        /**
         * Does not notify the view; callers add a batch and then call notifyDataSetChanged once,
         * as the search handler does.
         */
        public void addItem(DashboardListItem item)
        {
             mData.add(item);
        }

        /**
         * Because the list is shared, clearing here also empties the activity's list field.
         */
        public void removeAll()
        {
            mData.clear();
            this.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() 
        {
             return mData==null? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) 
        {
             return mData==null? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
             // Rows have no stable id of their own, so the position stands in as the id.
             return position;
        }

        /**
         * Recycles row views through ViewHolder; every visibility is set in both branches because
         * a recycled row keeps whatever the previous row left.
         */
        @Override
        public View getView(final int position, View convertview, ViewGroup parent) 
        {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            
            // Only new rows are inflated and looked up; recycled rows reuse the holder stored in
            // the tag.
            if (convertview == null) {
                convertview = li.inflate(R.layout.dashboart_list_item, parent, false);
                
                holder = new ViewHolder();
                holder.tv1 = (TextView) convertview.findViewById(R.id.txt1);
                holder.tv2 = (TextView) convertview.findViewById(R.id.txt2);
                holder.tv3 = (TextView) convertview.findViewById(R.id.txt3);
                holder.tv4 = (TextView) convertview.findViewById(R.id.txt4);
                holder.btnAction = (TextView) convertview.findViewById(R.id.btnAction);
                convertview.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertview.getTag();
            }

            holder.tv1.setText(mData.get(position).txt1);
            holder.tv2.setText(mData.get(position).txt2);
            // A txt2 of "-" marks an empty second line, which is hidden rather than shown as a
            // dash.
            if (mData.get(position).txt2.equals("-"))
                holder.tv2.setVisibility(View.GONE);
            else
                holder.tv2.setVisibility(View.VISIBLE);
            holder.tv3.setText(mData.get(position).txt3);
            holder.tv4.setText(mData.get(position).txt4);
            holder.btnAction.setText(mData.get(position).btnName);
            // A btnName of "-" means the row has no action: the button hides and tv4 shows in its
            // place; otherwise the two swap.
            if (mData.get(position).btnName.equals("-"))
            {
                holder.btnAction.setVisibility(View.GONE);
                holder.tv4.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.btnAction.setVisibility(View.VISIBLE);
                // The listener is set on every bind so a recycled button deletes the row now at
                // this position, not an earlier one.
                holder.btnAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mProgressDlg != null)
                            mProgressDlg.dismiss();
                        mProgressDlg.show();

                        DeletePinHttpHandler deleteHandler = new DeletePinHttpHandler();
                        // txt1 carries the conference number filled from "confno", which is what
                        // deletePin is given.
                        SipWebAPIUtility.deletePin(mData.get(position).txt1, mActivity, deleteHandler);
                    }
                });
                holder.tv4.setVisibility(View.GONE);
            }

            return (convertview);
         }

         class ViewHolder 
         {
            TextView tv1, tv2, tv3, tv4;
            TextView btnAction;
         }
    }    

    /**
     * Turns the search response into rows, appending to whatever the shared list already holds.
     */
    private class SearchPinHttpHandler extends AsyncHttpResponseHandler {        
        public SearchPinHttpHandler() {

        }

        @Override
        public void onProgress(int position, int length) {
            super.onProgress(position, length);
        }

        @Override
        public void onSuccess(String response) {
            if (mProgressDlg != null)
                mProgressDlg.dismiss();

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("success");
                if (result.equals("true")) {
                    JSONArray arrayJSON = responseObject.getJSONArray("data");
                    // For example, a "data" array of 2 elements appends 2 rows; the list is empty
                    // first both at start and after a delete, so rows are not doubled.
                    for(int i=0; i <arrayJSON.length();i++){
                         JSONObject c = arrayJSON.getJSONObject(i);
                         DashboardListItem item = new DashboardListItem();
                         // Only txt1, txt3 and btnName are set; txt3 shows the PIN, and the delete
                         // label makes every row show its button.
                         item.txt1 = c.optString("confno");
                         item.txt3 = c.optString("pin");
                         item.btnName = mActivity.getResources().getString(R.string.delete);
                         mAdapter.addItem(item);
                    }
                    // One refresh after the whole batch instead of one per added row.
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    // The field carries the server's refusal text into the Runnable; a missing
                    // "msg" throws and gives the generic toast.
                    msg = responseObject.getString("msg");
                    AndroidUtility.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalFunc.showToast(mActivity, msg, true);
                        }
                    });
                }
            } catch (Exception e) {

                AndroidUtility.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable e, String response) {
            if (mProgressDlg != null)
                mProgressDlg.dismiss();
            AndroidUtility.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                }
            });
        }
        
        private String msg;
    }

    /**
     * Handles the delete response; on success it reloads the whole list rather than removing one
     * row.
     */
    private class DeletePinHttpHandler extends AsyncHttpResponseHandler {        
        public DeletePinHttpHandler() {

        }

        @Override
        public void onProgress(int position, int length) {
            super.onProgress(position, length);
        }

        @Override
        public void onSuccess(String response) {
            if (mProgressDlg != null)
                mProgressDlg.dismiss();

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("success");
                if (result.equals("true")) {
                    AndroidUtility.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.success), true);
                            // A new empty list and adapter are swapped in before the reload, so
                            // the search appends to an empty list.
                            list = new ArrayList<DashboardListItem>();
                            mAdapter = new ListAdapter(mActivity, list);
                            lstPinList.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            System.gc();

                            // The dialog is reset and shown again for the follow-up search started
                            // here.
                            if (mProgressDlg != null)
                                mProgressDlg.dismiss();
                            mProgressDlg.show();

                            SearchPinHttpHandler httpHandler = new SearchPinHttpHandler();
                            // The reload reuses the same search path as onCreate.
                            SipWebAPIUtility.getSearchPin(mActivity, httpHandler);
                            
                        }
                    });
                }
                else {
                    msg = responseObject.getString("msg");
                    AndroidUtility.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalFunc.showToast(mActivity, msg, true);
                        }
                    });
                }
            } catch (Exception e) {

                AndroidUtility.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable e, String response) {
            if (mProgressDlg != null)
                mProgressDlg.dismiss();
            AndroidUtility.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                }
            });
        }
        
        private String msg;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
        // The up button ends this screen, and the item is still passed on to the base class
        // afterwards.
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }    
}
