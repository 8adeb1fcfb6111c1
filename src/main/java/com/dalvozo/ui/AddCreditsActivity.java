/*
 * Lets the user pick one of six credit amounts, sends that amount to a checkout activity, and
 * after a successful checkout posts the returned token with the user's mobile, email and amount to
 * the server. The six row views act as a single-choice list: each click clears every selection
 * flag and sets one, and the Next button sums each flag times its value to get the amount. That
 * amount is kept in moneyInt when checkout starts, because onActivityResult reads it later to
 * build the request. Theme drawables and colors from the application object restyle the rows once,
 * in onCreate.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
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
import com.dalvozo.util.RestClientAsyTask;
import com.dalvozo.views.ChatListFilterView;

import ng.simplepay.gateway.checkout.Checkout;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class AddCreditsActivity extends BaseActivity implements  View.OnClickListener {

	/**
	 * Set in onCreate before getActivity() is first called; getActivity() just returns this field,
	 * so calling it earlier would give null.
	 */
	Activity mActivity;
	ImApp mApp;
	ChatListFilterView mFilterView = null;
	
	/**
	 * Tappable rows for the six fixed amounts; onClick switches on their ids.
	 */
	View 	lyt500,
			lyt1000,
			lyt1500,
			lyt2000,
			lyt5000,
			lyt10000;
	/**
	 * Selection flags, each 0 or 1; after any row click exactly one is 1, so the Next button's
	 * weighted sum is either 0 or one of the six amounts.
	 */
	int 	sel500 = 0,
			sel1000 = 0,
			sel1500 = 0,
			sel2000 = 0,
			sel5000 = 0,
			sel10000 = 0 ;
	
	TextView mTxtRequestsNotify;
	/**
	 * Amount in whole units from the last Next press; onActivityResult reuses it when the checkout
	 * result returns, so it must be set before startActivityForResult.
	 */
	public Integer moneyInt = 0;
	private SharedPreferences mConfiguration;
	private MainProgress mProgressDlg;
	/**
	 * Read from preferences, with -1 when no value is stored.
	 */
	private long  mProviderId;
	private TextView 	btnNext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_credits_activity);
		
		actionbar.setHomeButtonEnabled(true);  
		actionbar.setDisplayHomeAsUpEnabled(true);  
		setActionBarTitle(getString(R.string.title_add_credits));
		// Must come before getActivity() is called below, since that method returns this field.
		mActivity = this;
	
		lyt500 = findViewById(R.id.lyt500);
		lyt500.setOnClickListener(this);
		lyt1000 = findViewById(R.id.lyt1000);
		lyt1000.setOnClickListener(this);
		lyt1500 = findViewById(R.id.lyt1500);
		lyt1500.setOnClickListener(this);
		lyt2000 = findViewById(R.id.lyt2000);
		lyt2000.setOnClickListener(this);
		lyt5000 = findViewById(R.id.lyt5000);
		lyt5000.setOnClickListener(this);
		lyt10000 = findViewById(R.id.lyt10000);
		lyt10000.setOnClickListener(this);
		
		mApp = (ImApp) getActivity().getApplication();
		mProviderId = mPref.getLong("PicaProviderID", -1);
		mProgressDlg = new MainProgress(mActivity);
		
		mProgressDlg.setMessage("");
		
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		btnNext = (TextView)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: after tapping the 1500 row only sel1500 is 1, so the sum is 1500; with
				// no row tapped every flag is 0 and the sum is 0.
				int money = sel500 *500 + sel1000 * 1000 + sel1500 * 1500 + sel2000 * 2000 + sel5000 * 5000 +sel10000 * 10000;
				 // Zero means nothing was chosen, so a toast asks for a selection and checkout is
				 // not opened.
				 if(money == 0) {
			            GlobalFunc.showToast(mActivity, R.string.msg_select_credits, true);
				 } else {
					 Intent i = new Intent(AddCreditsActivity.this, Checkout.class);

			            i.putExtra("api_key", "YOUR_CHECKOUT_PUBLIC_KEY");

			            moneyInt = new Integer(money);
			            // The extra carries the amount times 100, so a 1500 selection is sent as
			            // 150000.
			            i.putExtra("amount", moneyInt * 100);

			            i.putExtra("amount_currency", "NGN");

			            // The stored nickname, or an empty string if none is saved, becomes the
			            // payment description.
			            i.putExtra("description", mConfiguration.getString("key_sip_nickname_user", ""));

			            // Request code 0 is the case onActivityResult matches to handle this
			            // checkout's result.
			            startActivityForResult(i, 0);
				 }
				
			}
		});
		// Runs after the rows are looked up, because it sets their backgrounds.
		drawThemeDrawable();
		
	}

	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data){
		 super.onActivityResult(requestCode, resultCode, data);

         switch(requestCode){
             case 0:
                 // Any result other than RESULT_OK falls through without contacting the server.
                 if (resultCode == Activity.RESULT_OK) {
                     String token =  data.getStringExtra("token");
                     // An empty token means no server call is made.
                     if(!token.isEmpty()) {
                    	 // Posts the form body built below; the task gets an empty first argument,
                    	 // then the body, then the method name.
                    	 new RestClientAsyTask(this, new RestClientAsyTask.OnCompleteListner() {

 							@Override
 							public void oncomplete(String result) {
 								try {
 									JSONObject objJson = new JSONObject(result);
 									GlobalFunc.showToast(mActivity, objJson.getString("msg"), false);
 									// Status 0 and 1 both close the screen after the server's
 									// message is shown; any other status leaves the screen open.
 									switch (objJson.getInt("status")) {
 									case 0:
 										finish();
 										break;
 									case 1:
 										finish();
 										break;

 									default:
 										break;
 									}

 								} catch (Exception e) {
 									// A reply that is not JSON or lacks msg or status lands here
 									// and is only logged.
 									e.printStackTrace();
 								}
 							}
 						}).execute("", "mobile=" + mConfiguration.getString("key_sip_username", "") + "&email="
 								+ mConfiguration.getString("key_sip_email", "") + "&amount="
 								+ moneyInt.toString() + "&token=" + token, "POST");
                     }
                  
                 }
                 break;
         }
	 }
	 
	 /**
	  * Returns the activity stored in onCreate, or null before that assignment.
	  */
	 private Activity getActivity() {
			
			return mActivity;
		}
	/**
	 * Handles a plain-text numeric reply: hides the progress dialog, maps known negative codes to
	 * messages, and shows the message as a toast on the UI thread.
	 */
	private class AddCreditsHttpHandler  extends AsyncHttpResponseHandler {
		/**
		 * Kept in a field so the Runnable posted to the UI thread can read the message chosen in
		 * onSuccess.
		 */
		private String 		msg;
		
		public AddCreditsHttpHandler() {
		}

    	@Override
	    public void onProgress(int position, int length)
    	{
    		 super.onProgress(position, length);
	    }
		@Override
		public void onSuccess(String response) {

			if (mProgressDlg != null)
				mProgressDlg.hide();

			int ret;
			try {
				// Throws for non-numeric text, which sends control to the catch block.
				ret = Integer.valueOf(response);
				// Default for any number not matched below; for example 0 or -2 both show this
				// text.
				msg = "Unknown error.";
				if(ret == -1) {
					msg = "Unable to process command.";
				}
				else if (ret == -3) {
					msg = "Empty Merchant ID.";
				}
				else if (ret == -4) {
					msg = "Memo is empty.";
				}
				else if (ret == -14) {
					msg = "invalid merchant id.";
				}
				else if (ret == -100) {
					msg = "No result.";
				}
				
				// The toast is posted to the UI thread rather than shown from the handler
				// directly.
				AndroidUtility.RunOnUIThread(new Runnable() {
	    			public void run() {
	    				
				        GlobalFunc.showToast(mActivity, msg, true);
	    			}
	    		});
			} catch (Exception e) {
				// A non-numeric response opens the checkout with a fixed amount
				AndroidUtility.RunOnUIThread(new Runnable() {
	    			public void run() {	 
	    				Intent i = new Intent(AddCreditsActivity.this, Checkout.class);

	    	            i.putExtra("api_key", "YOUR_CHECKOUT_PUBLIC_KEY");

	    	            // This amount is fixed and does not come from a row selection or the
	    	            // times-100 step.
	    	            i.putExtra("amount", 5000);

	    	            i.putExtra("amount_currency", "NGN");

	    	            i.putExtra("description", "");

	    	            // Request code 0 sends the result through the same token handling in
	    	            // onActivityResult, which reads moneyInt as it stands.
	    	            startActivityForResult(i, 0);
	    			}
	    		});
			}
			
		}
		@Override
		public void onFailure(Throwable e, String response) {
		    // On failure the dialog is only hidden; no message is shown.
		    if (mProgressDlg != null)
				mProgressDlg.hide();
		}
	}
	@TargetApi(16)
	private void drawThemeDrawable() {
		
		Drawable drawable;

		drawable = mApp.getDrawable("thm_find_bg", true);
		// Every restyling step is nested inside this check, so without a themed background none of
		// the dividers, icons, title colors or row backgrounds change.
		if (drawable != null) {

			// setBackground exists only from API 16; older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				findViewById(R.id.rootView).setBackground(drawable);
			else
				findViewById(R.id.rootView).setBackgroundDrawable(drawable);

			drawable = mApp.getDrawable("thm_general_default_divider_line", false);
			// The divider drawable is applied to all six dividers only when the theme provides
			// one.
			if (drawable != null) {

				if (Build.VERSION.SDK_INT >= 16)
				{
					findViewById(R.id.divider1).setBackground(drawable);
					findViewById(R.id.divider2).setBackground(drawable);
					findViewById(R.id.divider3).setBackground(drawable);
					findViewById(R.id.divider4).setBackground(drawable);
					findViewById(R.id.divider5).setBackground(drawable);
					findViewById(R.id.divider6).setBackground(drawable);
				
				}
				
				else
				{
					findViewById(R.id.divider1).setBackgroundDrawable(drawable);
					findViewById(R.id.divider2).setBackgroundDrawable(drawable);
					findViewById(R.id.divider3).setBackgroundDrawable(drawable);
					findViewById(R.id.divider4).setBackgroundDrawable(drawable);
					findViewById(R.id.divider5).setBackgroundDrawable(drawable);
					findViewById(R.id.divider6).setBackgroundDrawable(drawable);
				}
			}
			
		    ((ImageView) findViewById(R.id.img500)).setImageResource(R.drawable.general_uncheck_icon);
		    ((ImageView) findViewById(R.id.img1000)).setImageResource(R.drawable.general_uncheck_icon);
		    ((ImageView) findViewById(R.id.img1500)).setImageResource(R.drawable.general_uncheck_icon);
		    ((ImageView) findViewById(R.id.img2000)).setImageResource(R.drawable.general_uncheck_icon);
		    ((ImageView) findViewById(R.id.img5000)).setImageResource(R.drawable.general_uncheck_icon);
		    ((ImageView) findViewById(R.id.img10000)).setImageResource(R.drawable.general_uncheck_icon);
			
			
			ColorStateList colorStateList = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
			// Title colors change only when the theme provides a color state list.
			if (colorStateList != null)
			{
				((TextView) findViewById(R.id.title500)).setTextColor(colorStateList);
				((TextView) findViewById(R.id.title1000)).setTextColor(colorStateList);
				((TextView) findViewById(R.id.title1500)).setTextColor(colorStateList);
				((TextView) findViewById(R.id.title2000)).setTextColor(colorStateList);
				((TextView) findViewById(R.id.title5000)).setTextColor(colorStateList);
				((TextView) findViewById(R.id.title10000)).setTextColor(colorStateList);
			
			}
			
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			// The same drawable instance is set as the background of all six rows.
			if (drawable != null)
			{
				if (Build.VERSION.SDK_INT >= 16)
				{
					lyt500.setBackground(drawable);
					lyt1000.setBackground(drawable);
					lyt1500.setBackground(drawable);
					lyt2000.setBackground(drawable);
					lyt5000.setBackground(drawable);
					lyt10000.setBackground(drawable);
					
				}
				else
				{
					lyt500.setBackgroundDrawable(drawable);
					lyt1000.setBackgroundDrawable(drawable);
					lyt1500.setBackgroundDrawable(drawable);
					lyt2000.setBackgroundDrawable(drawable);
					lyt5000.setBackgroundDrawable(drawable);
					lyt10000.setBackgroundDrawable(drawable);
				}
			}
		}
	}
	
    @Override
	public void onResume() {
		super.onResume();
		// Marks this screen as the foreground activity in a shared global while visible; onPause
		// clears it.
		GlobalConstrants.foregroundActivity = mActivity;

	}

	@Override
	public void onPause() {
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}

	@Override
	public void onClick(View v) {
		// Each case clears all flags and icons first, so only the tapped row stays checked.
		switch (v.getId()) {
		case R.id.lyt500:
			unselectAll();
			sel500 = 1;
			((ImageView) findViewById(R.id.img500)).setImageResource(R.drawable.checked_option);
			break;
		case R.id.lyt1000:
			unselectAll();
			sel1000 = 1;
			((ImageView) findViewById(R.id.img1000)).setImageResource(R.drawable.checked_option);
			break;
		case R.id.lyt1500:
			unselectAll();
			sel1500 = 1;
			((ImageView) findViewById(R.id.img1500)).setImageResource(R.drawable.checked_option);
			break;
		case R.id.lyt2000:
			unselectAll();
			sel2000 = 1;
			((ImageView) findViewById(R.id.img2000)).setImageResource(R.drawable.checked_option);
			break;
		case R.id.lyt5000:
			unselectAll();
			sel5000 = 1;
			((ImageView) findViewById(R.id.img5000)).setImageResource(R.drawable.checked_option);
			break;
		case R.id.lyt10000:
			unselectAll();
			sel10000= 1;
			((ImageView) findViewById(R.id.img10000)).setImageResource(R.drawable.checked_option);
			break;
		}
		
	}

	/**
	 * Resets every flag to 0 and shows the unchecked icon on all six rows; onClick relies on this
	 * before setting a single flag.
	 */
	private void unselectAll(){

		sel1000 = 0;
		sel10000 = 0;
		sel1500 = 0;
		sel2000 = 0;
		sel500 = 0;
		sel5000 = 0;
		((ImageView) findViewById(R.id.img500)).setImageResource(R.drawable.unchecked_option);
		((ImageView) findViewById(R.id.img1000)).setImageResource(R.drawable.unchecked_option);
		((ImageView) findViewById(R.id.img1500)).setImageResource(R.drawable.unchecked_option);
		((ImageView) findViewById(R.id.img2000)).setImageResource(R.drawable.unchecked_option);
		((ImageView) findViewById(R.id.img5000)).setImageResource(R.drawable.unchecked_option);
		((ImageView) findViewById(R.id.img10000)).setImageResource(R.drawable.unchecked_option);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The Up button closes the screen, and the item is still passed to the base class.
		switch (id){
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
