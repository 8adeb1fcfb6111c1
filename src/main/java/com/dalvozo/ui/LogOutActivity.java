/*
 * Lets the user log out after confirming through a toggle: tapping the select area flips nSelected
 * between 0 and 1, and showSelectImg shows the logout menu item only when it is 1. The profile
 * photo is shown from a local path; when that file is missing, a background thread fetches the
 * photo, saves it and shows it again. Choosing logout runs an AsyncTask that closes the Facebook
 * session, calls the application's stopService and onTerminate, wipes local data and the database,
 * and resets the launcher badge, then posts a notification and restarts the app.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;
import com.dalvozo.util.BitmapUtil;
import com.dalvozo.util.PicaApiUtility;
import com.dalvozo.views.CircularImageView;

public class LogOutActivity extends BaseActivity implements View.OnClickListener{
	MenuItem logOutMenu;
	CircularImageView mImgAvatar;
	TextView btnLogout;
	ImageView mImgSelect;
	View mViewSelect;
	/**
	 * 0 means not selected; onClick flips it and showSelectImg follows it.
	 */
	int nSelected;
	MainProgress progressDlg;
	Bitmap bmUserAvatar;
	long providerId = -1L;
	long contactId = -1;
	String serverName;
	String userAddr;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.setting_title_log_out));
		mViewSelect = findViewById(R.id.layoutSelect);
		mImgSelect = (ImageView) findViewById(R.id.imgSelect);
		mImgAvatar = (CircularImageView) findViewById(R.id.imgProfile);		
		nSelected = 0;
		
		ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mImgAvatar, ImApp.getInstance().user_photo_options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				try{
					// Only a failure whose cause text mentions FileNotFound triggers a download;
					// any exception raised while checking is caught and printed.
					if(failReason != null && failReason.getCause().toString().contains("FileNotFound")){
						// Local photo missing: fetch it from the server and cache it
						new Thread(new Runnable() {
							public void run() {
								// Nothing is fetched when no photo hash is stored.
								String photoHash = DatabaseUtils.getUserPhotoHash(cr);
								if (photoHash == null) {
									return;
								}
								Bitmap photoBm = PicaApiUtility.getPicaProfilePicture(LogOutActivity.this, DatabaseUtils.getUserPhone(cr), "medium", false);
								if(photoBm != null){
									// The photo is shown again only if it was written to the local
									// path the loader reads, and the bitmap is recycled either way
									// because the loader reloads it from the file.
									if(BitmapUtil.writeBmpToFile(photoBm, GlobalConstrants.USER_PHOTO_PATH)) {
										ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mImgAvatar, ImApp.getInstance().user_photo_options);
									}
									if (!photoBm.isRecycled()) photoBm.recycle();
								}
							}
						}).start();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		
		mViewSelect.setOnClickListener(this);
		progressDlg = new MainProgress(this);
	}
	
	public void onResume() {
		super.onResume();
		showSelectImg();
		// Registers this screen as the foreground activity while it is resumed; onPause clears it.
		GlobalConstrants.foregroundActivity = this;
	}
	
	public void onPause() {
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}	

	/**
	 * logOutMenu is null until onCreateOptionsMenu runs, so the null check skips it then;
	 * onCreateOptionsMenu calls this again to apply the current choice.
	 */
	private void showSelectImg() {
		if (nSelected == 0) {
			mImgSelect.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			if(logOutMenu != null)
				logOutMenu.setVisible(false);
		} else {
			mImgSelect.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
			if(logOutMenu != null)
				logOutMenu.setVisible(true);
		}
	}

	private void doLogOut() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				try{
					// A failure to show the dialog is printed and does not stop the logout.
					progressDlg.setCanceledOnTouchOutside(false);
					progressDlg.setMessage(getString(R.string.logout_message_wait_for_logging_out));
					progressDlg.show();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				ImApp.getInstance().setMainTabActiviy(null);
				
				//Clear facebook session data.
				Session session = Session.getActiveSession();
				// Only an open session has its token cleared, but the active session is reset to
				// null in every case.
				if( session != null && session.isOpened() ) {
					session.closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
				
				// A failure here is logged, and the wipe below still runs.
				try {
					mApp.stopService();
					mApp.onTerminate();
				} catch (Exception e) {
					DebugConfig.debug(getClass().getName(), "DeleteActivity.java / resetApp() / Exception : " + e.toString());
				}
				
				// Clear application local data & database
				mApp.clearApplicationData();
				mApp.truncateDatabase();
				
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", 0);
				intent.putExtra("badge_count_package_name", getPackageName());
				String clsName = GlobalFunc.getLauncherClassName(LogOutActivity.this);
				// The badge broadcast is sent only when a launcher class name is found.
				if (clsName != null) {
					intent.putExtra("badge_count_class_name", clsName);
					sendBroadcast(intent);
				}
				
				try {
					// Keeps the progress dialog up for about two seconds after the wipe, before
					// the restart in onPostExecute.
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDlg.dismiss();
				
				NotificationCenter.getInstance().postNotificationName(1000, 0);							
				mApp.restartAppSoon(LogOutActivity.this);
			}
		}.execute();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.logout_menu, menu);
		logOutMenu = menu.findItem(R.id.action_logout);
		logOutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doLogOut();
				return false;
			}

		});
		CharSequence menuTitle = logOutMenu.getTitle();
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
		// Tints the whole title with the theme's action-bar title color, or with white when the
		// theme has none.
		if(colorStateList != null)
			styledMenuTitle.setSpan(new ForegroundColorSpan(colorStateList.getDefaultColor()), 0,menuTitle.length(),0);
		else
			styledMenuTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0,menuTitle.length(),0);
		logOutMenu.setTitle(styledMenuTitle);
		showSelectImg();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layoutSelect:
				if (nSelected == 0) {
					nSelected = 1;
				} else nSelected = 0;
				showSelectImg();
				break;
			default:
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
	 * Walks the view tree depth-first, detaching each background drawable's callback and removing
	 * a group's children once they have been visited, so the drawables no longer hold on to the
	 * views.
	 */
	private void unbindDrawables(View view) {
	    if (view != null) {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i=0; i<((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors while unbinding are printed so that the avatar bitmap below is still released.
		try{
			unbindDrawables(findViewById(R.id.rootView));
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (bmUserAvatar != null && !bmUserAvatar.isRecycled()) {
			bmUserAvatar.recycle();
			bmUserAvatar= null;
		}
	}
}
