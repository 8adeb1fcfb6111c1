/*
 * Shows the user's virtual number (country, number, monthly fee) and lets them cancel it. onCreate
 * wires the views and starts getMyNumber; GetMyNumberHttpHandler fills the three text views from
 * the first element of the response's "data" array and keeps that element's "id" in did_id. The
 * cancel button only goes ahead once did_id is non-empty, so a cancel can only follow a successful
 * lookup. It opens a confirm dialog whose OK button checks the login and the connection for
 * mProviderId before sending setCancelNumber. CancelNumberHttpHandler closes the screen on
 * success, and each failure path in the shown code ends in a toast.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SipWebAPIUtility;
import com.dalvozo.views.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyNumberActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Held as the Context for the handlers, toasts and the confirm dialog, which all run outside
     * onCreate.
     */
    Activity mActivity;
    /**
     * Read from the "PicaProviderID" preference, or -1 when it is absent; used only by the OK
     * button to look up the IM connection.
     */
    private long mProviderId;
  
    View lytCountry,lytVirtualNumber,lytMonthlyFee;
    TextView txtCountry, txtVirtualNumber, txtMonthlyFee;
    private TextView btnCancelNumber;
    
    private MainProgress mProgressDlg = null;
    
    /**
     * Stays empty until a lookup succeeds; onClick treats an empty value as "no number to cancel"
     * and refuses before any dialog is built.
     */
    String did_id = "";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_number_activity);
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.str_my_number));
        
        mActivity = this;
        mApp = ((ImApp) mActivity.getApplication());
        
        mProviderId = mPref.getLong("PicaProviderID", -1);
        
        // Built once here and hidden by both handlers when a request completes; the empty message
        // leaves only the spinner text blank.
        mProgressDlg = new MainProgress(mActivity);
        mProgressDlg.setMessage("");
        
        lytCountry = findViewById(R.id.lytCountry);
        lytVirtualNumber = findViewById(R.id.lytVirtualNumber);
        lytMonthlyFee = findViewById(R.id.lytMonthlyFee);
        
        txtCountry = (TextView)findViewById(R.id.txtCountry);
        txtVirtualNumber = (TextView)findViewById(R.id.txtVirtualNumber);
        txtMonthlyFee = (TextView)findViewById(R.id.txtMonthlyFee);
        
        btnCancelNumber = (TextView)findViewById(R.id.btnCancelNumber);
        btnCancelNumber.setOnClickListener(this);

        // The response arrives later on the handler, so the text views stay empty until onSuccess
        // fills them.
        GetMyNumberHttpHandler httpHandler = new GetMyNumberHttpHandler();
        SipWebAPIUtility.getMyNumber(mActivity, httpHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Publishes this screen in the shared static while it is visible; onPause clears it again,
        // so the field is non-null only between resume and pause.
        GlobalConstrants.foregroundActivity = this;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        GlobalConstrants.foregroundActivity = null;
    }
    
    /**
     * Handles the lookup response and is the only writer of did_id and the three detail views.
     */
    private class GetMyNumberHttpHandler extends AsyncHttpResponseHandler {        
        public GetMyNumberHttpHandler() {

        }

        @Override
        public void onProgress(int position, int length) {
            super.onProgress(position, length);
        }

        @Override
        public void onSuccess(String response) {
            // Hidden before parsing so the spinner goes away whether the response is good, refused
            // or malformed.
            if (mProgressDlg != null)
                mProgressDlg.hide();

            try {
                JSONObject responseObject = new JSONObject(response);
                // getString throws when "success" is missing, which lands in the catch; anything
                // but the exact text "true" counts as refused.
                String result = responseObject.getString("success");
                if (result.equals("true")) {
                    JSONArray arrayJSON = responseObject.getJSONArray("data");
                    // An empty "data" array makes getJSONObject(0) throw, so the user gets the
                    // generic failure toast and did_id stays empty.
                    JSONObject data = arrayJSON.getJSONObject(0);
                    if (data != null) {
                        // optString gives "" for a missing key, so a response without "id" still
                        // leaves did_id empty and cancelling stays blocked.
                        did_id = data.optString("id");
                        txtCountry.setText(data.optString("countryname"));
                        txtVirtualNumber.setText(data.optString("did"));
                        txtMonthlyFee.setText(data.optString("fixrate"));
                    }
                    else
                    {
                        AndroidUtility.RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                            }
                        });
                    }
                }
                else {
                    // Stored in the field so the Runnable below can read it; a missing "msg"
                    // throws and falls through to the generic toast instead.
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
                mProgressDlg.hide();
            AndroidUtility.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
                }
            });
        }
        
        /**
         * Server error text handed from onSuccess to the toast Runnable; each handler instance has
         * its own.
         */
        private String msg;
    }    
    
    /**
     * Handles the cancel response; unlike the lookup it changes no views and ends the activity
     * when the server accepts.
     */
    private class CancelNumberHttpHandler extends AsyncHttpResponseHandler {        
        public CancelNumberHttpHandler() {

        }

        @Override
        public void onProgress(int position, int length) {
            super.onProgress(position, length);
        }

        @Override
        public void onSuccess(String response) {
            if (mProgressDlg != null)
                mProgressDlg.hide();

            try {
                JSONObject responseObject = new JSONObject(response);
                String result = responseObject.getString("success");
                if (result.equals("true")) {
                    AndroidUtility.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.success), true);
                            // Closes the screen after the success toast, so the cancelled number
                            // is not left on display.
                            mActivity.finish();
                        }
                    });
                }
                else {
                    // Same hand-off as in the lookup handler: the field carries the server's
                    // refusal text into the Runnable.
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
                mProgressDlg.hide();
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnCancelNumber:
            // Blocks cancelling until a lookup has supplied an id; for example, a failed or
            // still-pending lookup leaves did_id at "" and only the no-id toast appears.
            if (did_id.length() == 0)
            {
                AndroidUtility.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_no_did_id), true);
                    }
                });
                break;
            }
            // A fresh dialog is built on each press, so its listeners always capture the current
            // did_id.
            final Dialog dlg = new Dialog(mActivity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.confirm_dialog);
            // The transparent window background leaves only the custom layout's own drawing
            // visible.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
            title.setText(mActivity.getResources().getString(R.string.confirm));
            CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
            profileImg.setBorderWidth(5);
            profileImg.setBorderColor(getResources().getColor(R.color.white));
            profileImg.setImageResource(R.drawable.question_mark);
            
            TextView content = (TextView)dlg.findViewById(R.id.msgcontent);
            String confirm_str = mActivity.getResources().getString(R.string.msg_confirm_cancel_number);
            content.setText(confirm_str);
            final Button dlg_btn_ok = (Button)dlg.findViewById(R.id.btn_ok);
            final Button dlg_btn_cancel = (Button)dlg.findViewById(R.id.btn_cancel);

            // Cancel only closes the dialog; no request is sent.
            dlg_btn_cancel.setVisibility(View.VISIBLE);
            dlg_btn_cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        dlg.dismiss();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        
            dlg_btn_ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checked first: without a server login the dialog is closed and nothing is
                    // sent.
                    if (!((ImApp) mActivity.getApplication()).isServerLogined()) {
                        GlobalFunc.showToast(mActivity, R.string.network_error, false);
                        try
                        {
                            dlg.dismiss();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return;
                    }

                    ImApp mApp = (ImApp) mActivity.getApplication();
                    // If no connection exists for mProviderId the toast shows and the dialog stays
                    // open, so the user can retry or press cancel.
                    final IImConnection conn = mApp.getConnection(mProviderId);
                    if (conn == null) {
                        GlobalFunc.showToast(mActivity, R.string.service_error, false);
                    }
                    else
                    {                            
                        try
                        {
                            // The dialog is closed before the request so the confirm cannot be
                            // pressed twice for the same call.
                            dlg.dismiss();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        CancelNumberHttpHandler httpHandler = new CancelNumberHttpHandler();
                        // did_id is the id taken from the lookup response; the result comes back
                        // on CancelNumberHttpHandler.
                        SipWebAPIUtility.setCancelNumber(did_id, mActivity, httpHandler);
                    }
                }
            });
          
            // Outside touches do not close the dialog, so only its two buttons end it.
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
          
            break;
        }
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
