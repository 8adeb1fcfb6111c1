/*
 * Shows three on/off alert settings (enabled, vibrate, sound), loads them from preferences, and
 * mirrors each change into both preferences and the provider settings for provider 1. Each toggle
 * flips its 0/1 field, showCheck swaps the checked and unchecked views and saves the value, and
 * the matching setter on the settings map updates the provider row. The ringtone URI points at a
 * raw resource named by the saved tone index, or is set to null when sound is off. The query map
 * opened in onCreate stays open until onDestroy closes it.
 */
package com.dalvozo.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;

public class AlertSettingActivity extends BaseActivity 
implements View.OnClickListener {
	
	/**
	 * Row i holds the unchecked and checked view ids for setting i: 0 enable, 1 vibrate, 2 sound,
	 * matching showCheck's index.
	 */
	private int[][] nSettings = { 
			{ R.id.btnUncheck_enable, R.id.btnCheck_enable },
			{ R.id.btnUncheck_vibrate, R.id.btnCheck_vibrate },
			{ R.id.btnUncheck_sound, R.id.btnCheck_sound }};
	private String[] toneIDs;
	private int tone_idx = 0;
	

	private int bEnable, bVibrate, bSound;
	
	Imps.ProviderSettings.QueryMap settings;
	
	String toneId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_setting_activity);

		actionbar.setHomeButtonEnabled(true);  
		actionbar.setDisplayHomeAsUpEnabled(true);  
		setActionBarTitle(getString(R.string.alert_setting));

		bEnable = mPref.getInt("alert_enable", 1);
		bVibrate = mPref.getInt("alert_vibrate", 1);
		bSound = mPref.getInt("alert_sound", 1);
		// Index into the tones_id string array, defaulting to 0.
		tone_idx = mPref.getInt("tone_index", 0);
		toneIDs = getResources().getStringArray(R.array.tones_id);

		showCheck(0, bEnable);
		showCheck(1, bVibrate);
		showCheck(2, bSound);

		ContentResolver cr = this.getContentResolver();
		// Reads name/value pairs for provider 1 only.
		Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
				new String[] { "name",
						"value" },
						"provider=?",
						new String[] { Long.toString(1) }, null);
		
		settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, 1, false, null);
		// Looked up with sound off too, for when the sound row turns it on.
		try {
			// An index past the end of the array throws and is caught, leaving toneId null so the
			// t1 resource is used instead.
			toneId = toneIDs[tone_idx];
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bSound != 0) {
			if (toneId == null)
				settings.setRingtoneURI("android.resource://" + getPackageName() + "/raw/t1");
			else
				settings.setRingtoneURI("android.resource://" + getPackageName() + "/raw/" + toneId);
		}
		else
		{
			settings.setRingtoneURI(null);
		}
		
		findViewById(R.id.rlyt_enable).setOnClickListener(this);
		findViewById(R.id.rlyt_vibrate).setOnClickListener(this);
		findViewById(R.id.rlyt_sound).setOnClickListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		switch (id){
		case android.R.id.home:
			finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * idx picks the preference key and the view pair together; the resolved key is written before
	 * the views are updated.
	 */
	private void showCheck(int idx, int res) {
		
		String setting_kind = "alert_enable";
		switch (idx) {
		case 0:
			setting_kind = "alert_enable";
			break;
		case 1:
			setting_kind = "alert_vibrate";
			break;
		case 2:
			setting_kind = "alert_sound";
			break;
		}
		// Any nonzero value is stored as 1, so a saved 5 is rewritten as 1.
		res = res == 0 ? 0 : 1;
		// Also called from onCreate, so opening the screen writes the loaded values back to
		// preferences.
		mPref.putInt(setting_kind, res);
		
		if (res > 0) {
			findViewById(nSettings[idx][0]).setVisibility(View.GONE);
			findViewById(nSettings[idx][1]).setVisibility(View.VISIBLE);
		} else {
			findViewById(nSettings[idx][0]).setVisibility(View.VISIBLE);
			findViewById(nSettings[idx][1]).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.rlyt_enable) {
			// Flips between 0 and 1.
			bEnable = bEnable == 0 ?  1 : 0;
			showCheck(0, bEnable);
			
			settings.setEnableNotification(bEnable != 0);
		}
		else if (v.getId() == R.id.rlyt_vibrate) {
			bVibrate = bVibrate == 0 ?  1 : 0;
			showCheck(1, bVibrate);
			
			settings.setVibrate(bVibrate != 0);
			
		}
		else if (v.getId() == R.id.rlyt_sound) {
			bSound = bSound == 0 ?  1 : 0;
			showCheck(2, bSound);
			
			// Turning sound on restores the tone from the saved index, or t1 when that lookup
			// failed.
			if (bSound == 1) {
				if (toneId == null)
					settings.setRingtoneURI("android.resource://" + getPackageName() + "/raw/t1");
				else
					settings.setRingtoneURI("android.resource://" + getPackageName() + "/raw/" + toneId);
			}
			else
			{
				settings.setRingtoneURI(null);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Closes the query map opened in onCreate.
		settings.close();
	}
}
