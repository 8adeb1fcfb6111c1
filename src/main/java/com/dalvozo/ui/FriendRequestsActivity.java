/*
 * Lists friend requests, either received or sent, in a SubscriptionFriendListView, and starts with
 * the received ones. onCreate reads the provider and account ids from preferences, hands the view
 * an existing or newly created connection, and loads subscription type 3. Creating the options
 * menu also builds a two-item popup. Its choices swap the title, empty message and subscription
 * type, then reload the list. onDestroy detaches background drawables and child views under the
 * root layout.
 */
package com.dalvozo.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.views.QuickActionItem;
import com.dalvozo.views.QuickActionPopup;
import com.dalvozo.views.SubscriptionFriendListView;

public class FriendRequestsActivity  extends BaseActivity implements View.OnClickListener {
	
	SubscriptionFriendListView mSubscriptionFilterView = null;	
	MainProgress	mProgressDlg;
	TextView findEmptyView;
	
	
    /**
     * Both default to -1 when preferences hold no value, which also blocks creating a connection
     * below.
     */
    long mProviderId = -1l;
    long mAccountId = -1l;
	int FRIEND_LIST_LOADER_ID = 4467;
	
	/**
	 * Action ids for the two popup items, matched in the popup's click listener.
	 */
	private int	ID_SENT = 1;
	private int ID_RECEIVED = 2;
	QuickActionPopup	moreActionPopup = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_requests);                
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        
        //default to show received
        setActionBarTitle(getString(R.string.friend_requests_title_receive));
        
        mSubscriptionFilterView = (SubscriptionFriendListView)findViewById(R.id.subfriendListView);
        findEmptyView = (TextView)findViewById(R.id.emptyView);
        findEmptyView.setText(getResources().getString(R.string.friend_requests_no_received_friends));
        
        mProviderId = mPref.getLong("PicaProviderID", -1);
        mAccountId = mPref.getLong("PicaAccountID", -1);
        
        // An existing connection for the provider is reused. A new one is created only when none
        // exists and both ids are positive. A failed creation is printed and leaves the view
        // without a connection.
        IImConnection conn = mApp.getConnection(mProviderId);
        
        if(conn == null && mAccountId > 0 && mProviderId > 0)
        {
        	try {      		
				conn = mApp.createConnection(mProviderId, mAccountId);
			} catch (Exception e) {				
				e.printStackTrace();
			}        	
        }
        
        if(conn!=null)
        {
        	mSubscriptionFilterView.setConnection(conn);
        }
        
        mSubscriptionFilterView.setLoaderManager(
                getSupportLoaderManager(), FRIEND_LIST_LOADER_ID);
        
        mSubscriptionFilterView.setSubscriptionType(3); //received           
    	mSubscriptionFilterView.showList();  
        
    }
	 /**
	  * Builds the received/sent popup; it must run before the options-item handler calls show,
	  * since moreActionPopup is null until then.
	  */
	 private void initMorePopWindow()
	 {
		 
		 // Text colour is white unless the theme supplies a colour list, whose default colour is
		 // used instead.
		 int textColor = getResources().getColor(R.color.white);
				
		ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_color", true);
		 if(colorStateList != null)
		 {
			 textColor = colorStateList.getDefaultColor();
		 }
		 
		 
	
		QuickActionItem receivedItem = new QuickActionItem (ID_RECEIVED, getString(R.string.friend_requests_title_receive), null, textColor);
	    QuickActionItem sentItem = new QuickActionItem (ID_SENT, getString(R.string.friend_requests_title_sent), null, textColor);
	   
	    
	    moreActionPopup = new QuickActionPopup(this, 1);
	    
	    moreActionPopup.addActionItem(receivedItem);
	    moreActionPopup.addActionItem(sentItem);
	   
	    
	    //setup the action item click listener
	    moreActionPopup.setOnActionItemClickListener (new QuickActionPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickActionPopup source, int pos, int actionId) {
			
					// Choosing received or sent updates the title and empty text, switches between
					// subscription type 3 and type 2, and reloads the list.
					if(actionId == ID_RECEIVED)
					{
		                 setActionBarTitle(getString(R.string.friend_requests_title_receive));
		                 findEmptyView.setText(getResources().getString(R.string.friend_requests_no_received_friends));
		                 mSubscriptionFilterView.setSubscriptionType(3);	                
		                 mSubscriptionFilterView.showList();	                
					}
					else if(actionId == ID_SENT)
					{	
						setActionBarTitle(getString(R.string.friend_requests_title_sent));
						findEmptyView.setText(getResources().getString(R.string.friend_requests_no_sent_friends));
		                mSubscriptionFilterView.setSubscriptionType(2); // sent		
		                mSubscriptionFilterView.showList();					
					}
				
			}
		});
	    
	    //setup on dismiss listener
	    moreActionPopup.setOnDismissListener(new QuickActionPopup.OnDismissListener() {			
					@Override
					public void onDismiss() {
						
					
				}
		});
	    
	    // The themed background is applied only when present; otherwise the popup keeps its
	    // default look.
	    Drawable drawable =  mApp.getThemeDrawable("thm_action_bar_drop_down_item_bg", true);
		if(drawable != null)
			moreActionPopup.setBackgroundDrawables(drawable, null, null);
	    
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {		
		getSupportMenuInflater().inflate(R.menu.greeting_menu, menu);	
		MenuItem optionMenu = menu.findItem(R.id.action_greeting_option);
		
  	    Drawable drawable =   mApp.getDrawable("thm_action_bar_more_icon", true);
  	    
	    if(drawable != null)
	    {
   		 optionMenu.setIcon(drawable);
	    }
	    
	    // The popup is rebuilt each time the menu is created, replacing any earlier instance.
	    initMorePopWindow();	   
		return super.onCreateOptionsMenu(menu); 	
    }
   
	
	@Override
    public void onResume() {
        super.onResume();        
        GlobalConstrants.foregroundActivity = this;          

    }
    
    
    @Override
    public void onPause() {
        super.onPause();        
        GlobalConstrants.foregroundActivity = null;
        

    }
    
    
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_greeting_option:
	        {
	        	// The popup anchors to the menu item's own view, looked up by the same id as the
	        	// item.
	        	View moreMenuItemView = findViewById(R.id.action_greeting_option);
	        	moreActionPopup.show(moreMenuItemView);
	        	
	        }
	            break;
	        case android.R.id.home:
	            finish();
	            break;
	        
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recursively clears each background drawable's callback and empties view groups so the view
	 * tree can be released. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {	        
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }		    
	        if (!(view instanceof AdapterView)) {
	            ((ViewGroup) view).removeAllViews();
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Any failure while unbinding, such as a missing root view, is only printed.
	    try
	    {		   
		    //remove view bitmap and related
		    unbindDrawables(findViewById(R.id.rootView));
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
		
	}
	
	

}
