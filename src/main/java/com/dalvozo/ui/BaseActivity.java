/*
 * Sets up each screen that extends it: subclasses call onCreate first to get the app theme, a
 * themed action bar icon, back indicator and background, and an analytics screen view sent from a
 * worker thread. It also guards returns from other apps with a passcode. On focus loss,
 * onWindowFocusChanged records whether another package's activity is on top. On regaining focus it
 * clears notifications and may start PasscodeActivity, unless the last code from onActivityResult
 * belongs to a picker that the screen itself opened. Subclasses share mApp, actionbar, r and cr,
 * and set titles through setActionBarTitle.
 */
package com.dalvozo.ui;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;

import java.util.List;

public class BaseActivity extends SherlockFragmentActivity{

	protected ImApp mApp;
	protected ActionBar actionbar;
	protected Resources r;
	protected ContentResolver cr;
	/**
	 * Set again on every focus loss, then read on the next focus gain to decide whether the user
	 * is coming back from another app.
	 */
	private boolean wasBackground = false;
	/**
	 * Last request code passed to onActivityResult; onWindowFocusChanged uses it to skip the
	 * passcode once after a known picker returns.
	 */
	private int requestCode = 0;
	/**
	 * Request code used when starting the passcode screen, so its result also lands in
	 * requestCode.
	 */
	private static int CHECK_PASSCODE = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before any subclass calls setContentView, so the layouts the subclass inflates
		// use this theme.
		setTheme(R.style.SBT_App_Theme);
		
		
		mApp = (ImApp) getApplication();
		ImApp.getInstance().initApplicationUI();
		
		actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(true);
		// Uses the themed icon when the theme supplies one, otherwise the bundled logo; the back
		// indicator and background below follow the same fallback.
		Drawable d = mApp.getThemeDrawable("thm_action_bar_logo_icon", true);
		 if (d != null)
		 {
			 actionbar.setIcon(d); 
		 }
		 else
		 {
			 actionbar.setIcon(R.drawable.action_bar_logo_icon);
		 }
		 
		 d = mApp.getThemeDrawable("thm_actionbar_back_indicator", true);
		 
		try {			
			// Takes the first child of the home view's parent as the back indicator image. If the
			// view is missing or is not an ImageView, the exception is caught and the screen still
			// opens with the default indicator.
			ViewGroup homeView = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.home).getParent();
			if ( d != null )
		    	((ImageView)homeView.getChildAt(0)).setImageDrawable(d);
			else
				((ImageView)homeView.getChildAt(0)).setImageResource(R.drawable.action_bar_back_icon);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		 
		 d = mApp.getDrawable("thm_general_title_bg", true);
		 if (d == null)
		 {				 
			
			 actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_selector));
		 }
		 else
		 {
			 actionbar.setBackgroundDrawable(d);
		
		 }

		
		r = getResources();
		cr = this.getContentResolver();
		
		sendTrackInfo();

	}
	
	private void sendTrackInfo()
	{
		// The hit is sent on a new thread so onCreate does not wait on it; a null tracker means no
		// hit is sent.
		new Thread(new Runnable() {
			public void run() {
					Tracker tracker = ImApp.getInstance().getTracker(ImApp.TrackerName.GLOBAL_TRACKER);
					   if ( tracker != null)
					   {
						   tracker.send(new HitBuilders.ScreenViewBuilder().build());
					   }
			}
		 }).start();
	}
	
	
	/**
	 * Finds the up-indicator ImageView inside an action bar view. It first asks the system
	 * resources for an "up" id. If that lookup gives 0, it walks fixed child indexes chosen by SDK
	 * level (10 and below, 11 to 15, 16 and above), and a cast or index fails if the hierarchy
	 * differs.
	 */
	public ImageView getHomeAndUpIndicator(View actionBarView) {

		final int upId = Resources.getSystem().getIdentifier("up", "id", "android");
		ImageView upIndicatorView = null;
		
		if (upId > 0) {
			upIndicatorView = (ImageView) actionBarView.findViewById(upId);
		} else if (Build.VERSION.SDK_INT <= 10) {
			upIndicatorView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) actionBarView)
					.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0))
					.getChildAt(1)).getChildAt(0);
		} else if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 16) {
			upIndicatorView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) actionBarView)
					.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(1))
					.getChildAt(0);
		} else {
			upIndicatorView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) actionBarView)
					.getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0))
					.getChildAt(0)).getChildAt(0);
		}
	
		return upIndicatorView;

	}
	
	protected void setActionBarTitle(String s)
	{		
		try 
		{
			Spannable text = new SpannableString(s);
			
	    	ColorStateList csl = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
	    	if ( csl != null )
	    	{
	    		// Colors the whole title, from 0 to its length, with the theme color's default
	    		// state, or with white when the theme gives none. Any failure is printed and the
	    		// previous title stays.
	    		text.setSpan(new ForegroundColorSpan(csl.getDefaultColor()), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	    		
	    	}
	    	else
	    	{
	    		text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	    		
	    	}
	    
	    	actionbar.setTitle(text);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Stored for onWindowFocusChanged, which runs after the launched activity returns and
		// tells a picker result from a real return to the app.
		this.requestCode = requestCode;
	}
	
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (!hasFocus) {
				// Only a focus loss where another package's activity is on top counts. Dialogs or
				// this app's own screens taking focus leave it false.
				wasBackground = isApplicationBroughtToBackground();
		} else if (hasFocus) {
			
			if(wasBackground)
			{
				
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Clears this app's notifications whenever the user comes back from another app,
				// before the passcode decision.
				nMgr.cancelAll();
				
				boolean goToPass = false;
				
				// The photo, camera and video codes here and 1008–1010 below come back from
				// activities these screens started, so they skip the prompt once. Resetting to 0
				// makes the next return prompt again.
				if(this instanceof ChatRoomActivity )
				{
					if(requestCode == ChatRoomActivity.REQUEST_CODE_PHOTO_ALBUM || requestCode == ChatRoomActivity.REQUEST_CODE_PHOTO_CAMERA || requestCode == ChatRoomActivity.REQUEST_CODE_MOVIE_ALBUM){
						
						requestCode = 0;
						
					}else{
						
						goToPass = true;
					}			
					
				}else if( this instanceof MyProfileActivity ){
										
					if(requestCode == 1008 || requestCode == 1009 || requestCode == 1010){
						
						requestCode = 0;
						
					}else{
						
						goToPass = true;
					}	
					
				}
				else
				{
					goToPass = true;
				}
				
				if(goToPass)
				{
					boolean hasPasscode = false;
			    	// Any nonzero stored value means a passcode is set; 0 or a missing key skips
			    	// the prompt.
			    	int HasPasscode = mPref.getInt("HasPasscode",0);
			    	if ( HasPasscode != 0)
			    		hasPasscode = true;
			    		
							
			    	if(hasPasscode){
						Intent intent = new Intent(this,PasscodeActivity.class);
						// CLEAR_TOP brings back a passcode screen already in the task instead of
						// stacking a new one. Its result returns with code 101.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("CheckPasscode", true);
						intent.putExtra("NeedBack", true);
						startActivityForResult(intent,CHECK_PASSCODE);
					}

				}
			}
			
		}
	}
	
	/**
	 * Returns true only when the top activity of the most recent running task belongs to another
	 * package. An empty task list or any exception gives false.
	 */
	private boolean isApplicationBroughtToBackground() {
	    try{
		    ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		    if (!tasks.isEmpty()) {
		        ComponentName topActivity = tasks.get(0).topActivity;
		        if (!topActivity.getPackageName().equals(this.getPackageName())) {
		            return true;
		        }
		    }
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    return false;
	}
	 
}
