/*
 * Shows the user's blocked or hidden friends, chosen by the integer "friend_state" extra, in a
 * FriendListFilterView and keeps that list current. onCreate sets the filter view's mode, empty
 * message and loader. It then registers a receiver whose broadcasts reload the list; onDestroy
 * unregisters it and closes the view's cursor. The action-bar SearchView built in
 * onCreateOptionsMenu passes each typed query to the filter view. Its styling takes drawables and
 * colours from the app's theme keys and falls back to bundled resources. onResume and onPause
 * publish this activity as the global foreground activity while it is visible.
 */
package com.dalvozo.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalvozo.R;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.SimpleAlertHandler;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.views.FriendListFilterView;

public class FriendListHiddenOrBlockedActivity extends BaseActivity implements View.OnClickListener,SearchView.OnQueryTextListener, SearchView.OnSuggestionListener{
	
	FriendListFilterView mFilterView = null;
   
	/**
	 * Value of the "friend_state" extra; only 3 and 4 get past onCreate, and any other value
	 * finishes the activity.
	 */
	int friendState;    
    MenuItem	mSearchMenuItem;
    SearchView	searchView;
	SimpleAlertHandler 		mHandler;
	
	/**
	 * Stays null unless onCreate reaches registration, and onDestroy checks that before
	 * unregistering.
	 */
	UpdaterBroadcastReceiver	updateBroadcaseReceiver = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_list_hidden_or_blocked);
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if(intent == null) {
        	finish();
        }
        	
        // A missing extra yields -1, which finishes the activity instead of building the list.
        friendState = intent.getIntExtra("friend_state", -1);
        if(friendState == -1) {
        	finish();
        } else {
	        mFilterView = (FriendListFilterView) findViewById(R.id.contactFilterView);
	        TextView txtEmpty = (TextView) findViewById(R.id.empty);
	        View emptyLayout = findViewById(R.id.emptyLayout);	        
	        AbsListView list = (AbsListView) mFilterView.findViewById(R.id.filteredList);
	        // The empty view is the whole layout around the message, so the list swaps to it when
	        // the filter yields no rows.
	        list.setEmptyView(emptyLayout);
	        
	        
	        // 3 = blocked, 4 = hidden
	        if(friendState == 3) {
	        	// Filter-view mode numbers differ from the friend-state numbers: blocked uses mode
	        	// 3, while hidden uses mode 2.
	        	mFilterView.setMode(3);
	        	txtEmpty.setText(r.getString(R.string.no_blocked_friends));
	        } else if(friendState == 4) {
	        	mFilterView.setMode(2); 
	        	txtEmpty.setText(r.getString(R.string.no_hidden_friends));
	        } else {
	        	// Any other state returns early, so no receiver is registered and onDestroy's null
	        	// check skips unregistering.
	        	finish();
	        	return;
	        }
	        
	        
	        
	        // State, loader and friend type are all set before showList, which loads with an empty
	        // query so every friend in the chosen state is listed.
	        mFilterView.setFriendState(friendState);
	        mFilterView.setLoaderManager(
	                getSupportLoaderManager(), 4568);
	        mFilterView.setFriendType(0);
	        
	        mFilterView.showList("");	        
	        
        	
	        if (friendState == 4) {
	        	setActionBarTitle(getString(R.string.hidden_friends));
	        }
	        else if(friendState == 3) {
	        	setActionBarTitle(getString(R.string.blocked_friends));
	        }
        
	        
	        
	        //for receiver
	        IntentFilter filter = new IntentFilter("com.beldanix.FRIEND_LIST_RELOAD");
	        updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
	        
	        registerReceiver(updateBroadcaseReceiver, filter); 
        }

    }
    
    /**
     * Reloads the list on each friend-list reload broadcast; it always passes an empty query
     * rather than the current search text.
     */
    public class UpdaterBroadcastReceiver extends BroadcastReceiver {
	        
        @Override
        public void onReceive(Context context, Intent intent) {
        	mFilterView.showList("");        	
        }
        
        
    }
   
 
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Built with the action bar's themed context so its default styling matches the bar.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this); 
        
        // The search field is reached through the ActionBarSherlock internal view id so its hint
        // and text colours can be themed.
        AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text); 
        searchText.setHintTextColor(getResources().getColor(R.color.white));
        
        // A themed colour list, when present, replaces both text and hint colours; otherwise the
        // hint stays white from the line above and the text is set white.
        ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
        if(colorStateList != null)
        {
        	searchText.setTextColor(colorStateList);
        	searchText.setHintTextColor(colorStateList);
        }
        else
        	searchText.setTextColor(getResources().getColor(R.color.white));
        
        View searchPlate = searchView.findViewById(R.id.abs__search_plate);
        if (searchPlate != null) {
        	
        	// A themed background wins over the bundled one; setBackground exists only from API
        	// 16, so older devices use setBackgroundDrawable.
        	Drawable background = mApp.getDrawable("thm_action_bar_search_field_bg", true);
        	if(background == null)
        		searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg); 
        	else if ( Build.VERSION.SDK_INT >= 16)
        		searchPlate.setBackground(background);
			else
				searchPlate.setBackgroundDrawable(background);	
			
        }
        
        ImageView searchXIcon = (ImageView)searchView.findViewById(R.id.abs__search_close_btn);
        if(searchXIcon != null)
        {
        	Drawable xIcon = mApp.getDrawable("thm_action_bar_search_field_x_icon", true);
        	if(xIcon != null)
        		searchXIcon.setImageDrawable(xIcon);
        }
        
        mSearchMenuItem = menu.add(R.string.action_search);
        Drawable searchIcon = mApp.getDrawable("thm_action_bar_search_icon", false);
        if(searchIcon == null)
        	mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
        else
        {
        	mSearchMenuItem.setIcon(searchIcon);
	        
	        // Any failure while building the icon hint is printed, and the plain hint set earlier
	        // stays in place.
	        try
	        {
		        searchIcon = mApp.getDrawable("thm_action_bar_search_icon", false);
		        // The hint is three spaces followed by the search label; the span over index 1 to
		        // 2 replaces the middle space with the icon, leaving one space on each side.
		        SpannableStringBuilder ssb2 = new SpannableStringBuilder("   ");
		        ssb2.append(getString(R.string.search));
		        float fontSize = searchText.getTextSize();
		        // The icon is scaled to 1.25 times the search text size, so 32px text gives 40x40
		        // icon bounds.
		        int intFontSize = (int) ( fontSize * 1.25);
		        searchIcon.setBounds(0, 0, intFontSize, intFontSize);
		        ssb2.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        
		        searchText.setHint(ssb2);

	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
        }
        
        // On expand, restyles the up arrow shown while the search view is open; returning true
        // from both callbacks lets the item expand and collapse.
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        	@Override
        	public boolean onMenuItemActionExpand(MenuItem item) {
        		
        		View homeImageView = findViewById(android.R.id.home);
        		if( homeImageView != null)
        		{
        			final ViewGroup actionBarView = (ViewGroup)homeImageView.getParent();
        			if(actionBarView != null)
        			{
	        			// Deferred with post so the lookup runs on a later pass of the UI thread,
	        			// after the expansion has updated the action bar views.
	        			actionBarView.post(new Runnable() {
	        				
	        			    @Override
	        			    public void run() {
	        			    	
	        			    	try
	        			    	{
		        			    	// Resolves the platform's up-indicator id by name; if no such
		        			    	// view is found, getParent throws and the catch below logs it.
		        			    	int id = getResources().getIdentifier("android:id/up", null, null);
		        					View imgBackView = actionBarView.findViewById(id);
		        					ViewParent parentView = imgBackView.getParent();
		        					if(parentView != null)
		        						parentView = parentView.getParent();
		        					
		        					// Climbs two levels from the up view, then searches each child
		        					// group for an up ImageView and gives it the themed back
		        					// indicator or the bundled back icon.
		        					if(parentView != null && parentView instanceof ViewGroup)
		        					{
		        						ViewGroup parentLayout = (ViewGroup)parentView;
		        						int childCount = parentLayout.getChildCount();
		        						for(int j=0 ; j<childCount; j++)
		        						{
		        							View childView = parentLayout.getChildAt(j);
		        							if(childView instanceof ViewGroup)
		        							{
		        								ViewGroup homeLayout = (ViewGroup)childView;
		        								
		        								imgBackView = homeLayout.findViewById(id);
		        								if(imgBackView != null && imgBackView instanceof ImageView)
		        								{
		        									Drawable drawable = mApp.getThemeDrawable("thm_actionbar_back_indicator", true);
		        									if(drawable != null)
		        										((ImageView)imgBackView).setImageDrawable(drawable);
		        									else
		        										((ImageView)imgBackView).setImageResource(R.drawable.action_bar_back_icon);
		        								}
		        						
		        							}
		        						}
		        					}
        			    		}
	        			    	catch(Exception e)
	        			    	{
	        			    		DebugConfig.error("SearchMenuItem Expanded", "error="+e.toString());
	        			    		
	        			    	}
	        					
	        				}
	        			});
        			}
        		}
        		
        		return true;
        	}
        	
        	@Override
        	public boolean onMenuItemActionCollapse(MenuItem item) {
        	    return true;
        	}
        	});
        
        // Collapse-action-view shows the item as an icon that expands into the search view, which
        // fires the expand listener above.
        mSearchMenuItem.setActionView(searchView)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                   | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

       
        
        return super.onCreateOptionsMenu(menu);
       
    }
    
    
    @Override
    public void onResume() {
        super.onResume();        
        // Shared global pointer to the visible activity; onPause clears it again.
        GlobalConstrants.foregroundActivity = this;           
    }   
    
   
    
    @Override
    public void onPause() {
        super.onPause();        
        GlobalConstrants.foregroundActivity = null;
    }
    
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
          
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		
		// Submit is consumed and does nothing, because filtering already happens on every text
		// change.
		return true;
	}

	
	@Override
	public boolean onQueryTextChange(String newText) {		
		// Each keystroke re-filters the list; returning false leaves the SearchView's own handling
		// in place.
		mFilterView.doFilter(newText);		
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false; // do nothing here
	}

	/**
	 * Suggestion clicks are consumed without any action, while suggestion selection is left
	 * unhandled by returning false above.
	 */
	@Override
	public boolean onSuggestionClick(int position) {				
		return true;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onDestroy() {
		mApp = null;
		super.onDestroy();		
		// the activity may have finished before registering the receiver
		if(updateBroadcaseReceiver != null)
			this.unregisterReceiver(updateBroadcaseReceiver);
		
		//Make sure the cursor closed
		if(mFilterView != null)
			mFilterView.closeCursorIfNotNull();
	}
}
