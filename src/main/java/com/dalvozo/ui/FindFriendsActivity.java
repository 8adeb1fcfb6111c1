/*
 * Shows the find-friends screen as a full activity. It has four entries (requests, search, shake
 * and nearby), each opening its own activity, and a badge with the number of pending requests.
 * onCreate wires the four rows to onClick and reads the count of "find"/"request" notifications
 * from Imps.Notifications. It then applies theme drawables and colors taken from ImApp. mActivity
 * holds this activity, so getActivity gives the same calls as in FindFriendsFragment. Nearby opens
 * only when ImApp reports a server login; otherwise a network-error toast is shown.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.views.ChatListFilterView;

@SuppressLint("NewApi")
public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {
	View request_view;
	View search_view;
	View nearby_view;
	View shake_view;
	TextView mTxtRequestsNotify;
	Activity mActivity;
	ChatListFilterView mFilterView = null;
	ImApp mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friends_fragment);
        actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true); 
		setActionBarTitle(getString(R.string.title_find));
        mActivity = this;
        
        request_view     = findViewById(R.id.layout_requests);
        request_view.setOnClickListener(this);
        
    	search_view    = findViewById(R.id.layout_search);
        search_view.setOnClickListener(this);
        
    	shake_view    = findViewById(R.id.layout_shake);
        shake_view.setOnClickListener(this);
        
        nearby_view    = findViewById(R.id.layout_nearby);
        nearby_view.setOnClickListener(this);

        
        // mApp must be set before drawThemeDrawable and before any nearby click, because both of
        // them use it.
        mApp 	= ((ImApp) getActivity().getApplication());
    	mTxtRequestsNotify=(TextView) findViewById(R.id.txtNotify);
    	int requestedCount = 0;
    	// Any failure is swallowed and leaves the count at 0, which hides the badge.
    	try {
			requestedCount = Imps.Notifications.getNotificationCount(getActivity().getContentResolver(),
					"find", "request", 0);
		} catch (Exception e) {
		}
    	// mTxtRequestsNotify is assigned just above; showFriendsNotify would fail on a null field
    	// if the order were swapped.
    	showFriendsNotify(requestedCount);
        drawThemeDrawable();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Publishes this activity in the shared foreground field; onPause sets it back to null.
		GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}
	
	private Activity getActivity() {
		return mActivity;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void drawThemeDrawable()
	{
		// Every other theme asset is applied inside this check. If the theme has no find
		// background, the whole screen keeps its layout defaults. Each later asset is applied only
		// when it is not null.
		Drawable drawable = mApp.getDrawable("thm_find_bg", true);
		if(drawable != null)
		{
			// API 16 and later use setBackground; older versions use setBackgroundDrawable. The
			// annotations on the method and class keep lint quiet about this split.
			if(Build.VERSION.SDK_INT >= 16)
				findViewById(R.id.rootView).setBackground(drawable);
			else
				findViewById(R.id.rootView).setBackgroundDrawable(drawable);
			
			drawable = mApp.getDrawable("thm_general_default_divider_line", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
				{
					findViewById(R.id.divider1).setBackground(drawable);
					findViewById(R.id.divider2).setBackground(drawable);
					findViewById(R.id.divider3).setBackground(drawable);
					findViewById(R.id.divider4).setBackground(drawable);
				}
				else
				{
					findViewById(R.id.divider1).setBackgroundDrawable(drawable);
					findViewById(R.id.divider2).setBackgroundDrawable(drawable);
					findViewById(R.id.divider3).setBackgroundDrawable(drawable);
					findViewById(R.id.divider4).setBackgroundDrawable(drawable);
				}
			}
			drawable = mApp.getDrawable("thm_find_greeting_icon", true);
			if(drawable != null)
				((ImageView)findViewById(R.id.request_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_search_icon", true);
			if(drawable != null)
				((ImageView)findViewById(R.id.search_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_shake_icon", true);
			if(drawable != null)
				((ImageView)findViewById(R.id.shake_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_nearby_icon", true);
			if(drawable != null)
				((ImageView)findViewById(R.id.nearby_image)).setImageDrawable(drawable);
			
			// One color state list is shared by all four row titles, so pressed and normal states
			// follow the theme.
			ColorStateList colorStateList = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
			if(colorStateList != null)
			{
				((TextView)findViewById(R.id.request_title)).setTextColor(colorStateList);
				((TextView)findViewById(R.id.search_title)).setTextColor(colorStateList);
				((TextView)findViewById(R.id.shake_title)).setTextColor(colorStateList);
				((TextView)findViewById(R.id.nearby_title)).setTextColor(colorStateList);
			}
			// The same list-item background key is fetched in a separate call for each of the four
			// rows.
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
					request_view.setBackground(drawable);
				else
					request_view.setBackgroundDrawable(drawable);
			}
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
					search_view.setBackground(drawable);
				else
					search_view.setBackgroundDrawable(drawable);
			}
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
					shake_view.setBackground(drawable);
				else
					shake_view.setBackgroundDrawable(drawable);
			}
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
					nearby_view.setBackground(drawable);
				else
					nearby_view.setBackgroundDrawable(drawable);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent;
		switch (v.getId()) {
			case R.id.layout_requests:
				intent = new Intent(getActivity(), FriendRequestsActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_search:
				intent = new Intent(getActivity(), FriendFindByIdOrNameActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_shake:
				intent = new Intent(getActivity(), ShakeActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_nearby:
				// Nearby needs a server login; without one, the user gets a toast and no new
				// screen opens.
				if(mApp.isServerLogined())
				{
					intent = new Intent(getActivity(), NearbyActivity.class);
					startActivity(intent);
				}
				else
				{
					GlobalFunc.showToast(getActivity(), R.string.network_error, false);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * A count above zero shows as the number, so 3 shows "3". Zero or a negative count hides the
	 * badge with GONE, so it takes up no space.
	 */
	public void showFriendsNotify(int count)
	{
    	if(count>0){
    		mTxtRequestsNotify.setVisibility(View.VISIBLE);
    		mTxtRequestsNotify.setText(String.valueOf(count));
    	}else{
    		mTxtRequestsNotify.setVisibility(View.GONE);
    	}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id)
		{
			// The Up arrow closes this screen, and the item is still passed on to the superclass.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	
	}
}
