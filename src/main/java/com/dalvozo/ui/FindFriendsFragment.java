/*
 * Builds the same find-friends screen as FindFriendsActivity, but as a SherlockFragment inside a
 * host activity. onCreateView inflates the layout and wires the four rows to onClick. It reads the
 * pending "find"/"request" notification count into the badge, applies theme assets and returns the
 * root view. Views are looked up on the inflated root, find_friends_fragment_view, because it is
 * not yet attached to the activity. The theme background goes on that root view itself.
 * showFriendsNotify is public and can be called again to refresh the badge after creation.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.views.ChatListFilterView;

@SuppressLint("NewApi")
public class FindFriendsFragment extends SherlockFragment implements View.OnClickListener {
	View request_view;
	View search_view;
	View nearby_view;
	View shake_view;
	View find_friends_fragment_view;
	TextView mTxtRequestsNotify;
	ChatListFilterView mFilterView = null;
	ImApp mApp;

	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// Passing false for attachToRoot leaves adding the view to the container to the fragment
    	// manager, which uses the view returned below.
    	find_friends_fragment_view = inflater.inflate(R.layout.find_friends_fragment, container, false);
        request_view     = find_friends_fragment_view.findViewById(R.id.layout_requests);
        request_view.setOnClickListener(this);
        
    	search_view    = find_friends_fragment_view.findViewById(R.id.layout_search);
        search_view.setOnClickListener(this);
        
    	shake_view    = find_friends_fragment_view.findViewById(R.id.layout_shake);
        shake_view.setOnClickListener(this);
        
        nearby_view    = find_friends_fragment_view.findViewById(R.id.layout_nearby);
        nearby_view.setOnClickListener(this);

        
        // getActivity is non-null here, because onCreateView runs only while the fragment is
        // attached to its host.
        mApp 	= ((ImApp) getActivity().getApplication());
    	mTxtRequestsNotify=(TextView) find_friends_fragment_view.findViewById(R.id.txtNotify);
    	int requestedCount = 0;
    	// Any failure is swallowed and leaves the count at 0, which hides the badge.
    	try {
			requestedCount = Imps.Notifications.getNotificationCount(getActivity().getContentResolver(),
					"find", "request", 0);
		} catch (Exception e) {
		}
    	showFriendsNotify(requestedCount);
        drawThemeDrawable();
    	// The returned view becomes the fragment's view; all stored fields point into it.
    	return find_friends_fragment_view;
	}
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void drawThemeDrawable()
	{
		// Every other theme asset is applied inside this check. If the theme has no find
		// background, nothing is themed. Each later asset is applied only when it is not null.
		Drawable drawable = mApp.getDrawable("thm_find_bg", true);
		if(drawable != null)
		{
			// API 16 and later use setBackground; older versions use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= 16)
				find_friends_fragment_view.setBackground(drawable);
			else
				find_friends_fragment_view.setBackgroundDrawable(drawable);
			
			drawable = mApp.getDrawable("thm_general_default_divider_line", false);
			if(drawable != null)
			{
				if(Build.VERSION.SDK_INT >= 16)
				{
					find_friends_fragment_view.findViewById(R.id.divider1).setBackground(drawable);
					find_friends_fragment_view.findViewById(R.id.divider2).setBackground(drawable);
					find_friends_fragment_view.findViewById(R.id.divider3).setBackground(drawable);
					find_friends_fragment_view.findViewById(R.id.divider4).setBackground(drawable);
				}
				else
				{
					find_friends_fragment_view.findViewById(R.id.divider1).setBackgroundDrawable(drawable);
					find_friends_fragment_view.findViewById(R.id.divider2).setBackgroundDrawable(drawable);
					find_friends_fragment_view.findViewById(R.id.divider3).setBackgroundDrawable(drawable);
					find_friends_fragment_view.findViewById(R.id.divider4).setBackgroundDrawable(drawable);
				}
			}
			drawable = mApp.getDrawable("thm_find_greeting_icon", true);
			if(drawable != null)
				((ImageView)find_friends_fragment_view.findViewById(R.id.request_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_search_icon", true);
			if(drawable != null)
				((ImageView)find_friends_fragment_view.findViewById(R.id.search_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_shake_icon", true);
			if(drawable != null)
				((ImageView)find_friends_fragment_view.findViewById(R.id.shake_image)).setImageDrawable(drawable);
			drawable = mApp.getDrawable("thm_find_nearby_icon", true);
			if(drawable != null)
				((ImageView)find_friends_fragment_view.findViewById(R.id.nearby_image)).setImageDrawable(drawable);
			
			// One color state list is shared by all four row titles, so pressed and normal states
			// follow the theme.
			ColorStateList colorStateList = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
			if(colorStateList != null)
			{
				((TextView)find_friends_fragment_view.findViewById(R.id.request_title)).setTextColor(colorStateList);
				((TextView)find_friends_fragment_view.findViewById(R.id.search_title)).setTextColor(colorStateList);
				((TextView)find_friends_fragment_view.findViewById(R.id.shake_title)).setTextColor(colorStateList);
				((TextView)find_friends_fragment_view.findViewById(R.id.nearby_title)).setTextColor(colorStateList);
			}
			// The same list-item background key is fetched in a separate call for each row.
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
				// Nearby needs a server login; without one, the user gets a network-error toast
				// and no new screen opens.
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
	 * A count above zero shows as the number, so 5 shows "5". Zero or a negative count hides the
	 * badge with GONE.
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

}
