/*
 * Lets the user edit a greeting and send a friend request to the contact held in the static
 * contact field, over the connection found through the static mProviderId. Both statics must be
 * set before the screen opens: onCreate finishes at once if contact is null, and onDestroy resets
 * both. On Next, doRequest first reloads the contact's subscription state from the local contacts
 * table through checkContactType. It then either sends the request through the contact list
 * manager or, when a state is already recorded, opens a dialog via showErrorMessage, which sets
 * refusalShown so onClick keeps the screen open until the dialog's OK closes it.
 */
package com.dalvozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

public class SubscriptionInputMessageActivity extends BaseActivity implements View.OnClickListener{
	
	private Button mBtnNext;

	/**
	 * Static input read by onCreate and doRequest; onDestroy clears it, so it must be set again
	 * before each launch.
	 */
	public static Contact contact = null;
	/**
	 * doRequest does nothing while this is below 1.
	 */
	public static long mProviderId = 0;   //this value need for getting the IImConnection
    TextView txt_len;
    EditText editGreeting;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.subscription_input_message);
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    
	    mBtnNext = (Button)findViewById(R.id.btn_next);
	    mBtnNext.setOnClickListener(this);
	    txt_len = (TextView) findViewById(R.id.txt_len);
	    editGreeting = (EditText) findViewById(R.id.editName);
	    editGreeting.addTextChangedListener(new TextWatcher(){
		    	    @Override
		    	    public void afterTextChanged(Editable s) 
		    	    {
		    	    	// The counter shows the current length over 60, e.g. 12 characters shows
		    	    	// "12/60"; Next is enabled only while the text is non-empty.
		    	    	int len = s.length();
		    	    	String str = Integer.toString(len) + "/60";
		    	    	
		    	    	txt_len.setText(str);
		    	    	if(len > 0){
		    	    		// You can now enable the button
		    	    		mBtnNext.setEnabled(true);
		    	    	} else {
		    	    		mBtnNext.setEnabled(false);
		    	    	}
		    	    }

		    	    @Override
		    	    public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		    	    }

		    	    @Override
		    	    public void onTextChanged(CharSequence s, int start, int before,int count) {

		    	    }
		    	});
	    
	    // With no contact the screen closes before the rest of setup runs; the text watcher is
	    // already attached by then.
	    if(contact == null)
	    {
	    	finish();
	    }
	    else
	    {
	    	// Prefills a default greeting formatted with the contact's name and puts the cursor at
	    	// its end; setting the text also fires the watcher, so the counter and the Next button
	    	// start out matching the text.
	    	editGreeting.setText(getResources().getString(R.string.greeting_default_msg, contact.getName()));
	    	editGreeting.setSelection(editGreeting.getText().length());
	    	
	    	actionbar.setHomeButtonEnabled(true);
	    	actionbar.setDisplayHomeAsUpEnabled(true);
	    	
	    	setActionBarTitle(getString(R.string.title_greeting));
	    	
	    	// Any touch on the root view hides the soft keyboard; returning false leaves the touch
	    	// unconsumed.
	    	findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					try 
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(),
								0);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					return false;
				}
	    		
	    	});
	    }
	}
		
	@Override
	public void onResume() 
	{
	    super.onResume();	    
	    // Records this screen as the foreground one while resumed; onPause clears it again.
	    GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause() 
	{
	    super.onPause();
	    GlobalConstrants.foregroundActivity = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final int id = item.getItemId();
        
        switch (id) {
	        case android.R.id.home:
	        {
	        	finish();
	        }   
			break;
        }
        
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View arg0) 
	{
		switch(arg0.getId())
		{
			case R.id.btn_next:
			{
				doRequest();
				// The screen closes once the request is sent; a refusal's message closes it when
				// dismissed, so it can be read first.
				if (!refusalShown)
					finish();
			}
				break;
		}
	}
    
    @Override
    public void onDestroy() 
    {
	    super.onDestroy();

	    // With the statics reset, a later launch that does not set them again finishes at once in
	    // onCreate.
	    contact = null;
	    mProviderId = 0;
	}
    
	/**
	 * Acts only when contact is set, mProviderId is positive and a connection exists for that id;
	 * otherwise nothing happens, refusalShown stays false and onClick closes the screen.
	 */
	private void doRequest()
	{
		if(contact == null) return;
		if(mProviderId < 1) return;
		
		//refresh the contact's subscription state from the local database
		checkContactType(contact.getAddress().getAddress(), contact);
		
		String greeting = editGreeting.getText().toString();
		
		IImConnection conn = ((ImApp)getApplication()).getConnection(mProviderId);
		
		if(conn!=null)
		{
			//already friend or request pending ?
			if(contact.sub_type != 0)
			{
				try{
					// Any non-zero state counts as a refusal, including values other than 2, 3 and
					// 4, which open the dialog with no message text set.
					showErrorMessage(contact.sub_type);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			else
			{
				try
				{
					IContactListManager contactListMgr = conn.getContactListManager();
					
					if(contactListMgr!=null)
					{
						// The success toast appears only when a manager was returned; if the call
						// throws, the failure toast shows instead, and in both cases the screen
						// still closes.
						contactListMgr.requestSubscription(contact, greeting);
						
						GlobalFunc.showToast(this, R.string.friend_profile_alert_request_successed, false);
					}
				} 
				catch(Exception e)
				{
					e.printStackTrace();
					GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
				}
			}
		}

	}
	
	/**
	 * Looks up the contact by username and copies its stored subscription type onto p, or 0 when
	 * no row matches. For type 3 the stored greeting is also copied, and a non-null nickname
	 * replaces the name. The cursor is closed whether or not a row was found.
	 */
	private void checkContactType(String address, Contact p)
	{
	  	Cursor subscriptionCursor = getContentResolver().query(Imps.Contacts.CONTENT_URI,
	  			new String[] { "subscriptionType", "nickname", "subscriptionMessage"}, "username=?", new String[] { address }, null);
	  	
	  	int sub_type = 0;
	  	
	  	if(subscriptionCursor!=null && subscriptionCursor.moveToFirst())
	  	{
	  		sub_type = subscriptionCursor.getInt(0);
	  		String nickName = subscriptionCursor.getString(1);
	  		String greeting = subscriptionCursor.getString(2);
	  		
	  		p.sub_type = sub_type;
	  		
	  		if(sub_type == 3) //received
	  		{
	  			p.setGreeting(greeting);
	  		}
	  		
	  		if(nickName != null)
	  			p.setName(nickName);
	  		
	  	}
	  	else
	  	{
	  		p.sub_type = 0; //NONE
	  	}
	  	
	  	if(subscriptionCursor!=null)
	  		subscriptionCursor.close();
	}
	
	/**
	 * Set before the dialog is built, so onClick does not finish the screen underneath it.
	 */
	private boolean refusalShown;

	private void showErrorMessage(int sub_type) throws Exception
	{
		refusalShown = true;
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));     
		TextView txt_title = (TextView) dlg.findViewById(R.id.msgtitle);
		txt_title.setText(R.string.alert);
		
		TextView txt_content = (TextView) dlg.findViewById(R.id.msgcontent);
		if (sub_type == 4) //mutual
		{
			txt_content.setText(R.string.already_friend);
		}
		else if (sub_type == 3) //received
		{
			txt_content.setText(R.string.already_receive);
		}
		else if (sub_type == 2) //sent
		{
			txt_content.setText(R.string.already_sent);
		}
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				try
				{
					dlg.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Pressing OK closes the screen too, whether or not dismiss threw.
				finish();
			}
		});
		
		// Touches outside the dialog are ignored; the OK button is what finishes the screen.
		dlg.setCanceledOnTouchOutside(false);
		
		// Skipped while the activity is already finishing, so no dialog is shown over a closing
		// screen.
		if(!isFinishing())
			dlg.show();
	}
}
