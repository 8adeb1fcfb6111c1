/*
 * Shows the profile stored in the local database and changes the user ID in two steps. Change ID
 * starts EditUserIDActivity for a result. onActivityResult sends the returned ID to the chat
 * server, and only if the reply's error field is empty does it save the ID and redraw. show reads
 * everything from the database, so it is called at start, after a successful change and whenever
 * the refresh broadcast arrives.
 */
package com.dalvozo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.views.CircularImageView;

import java.util.Map;

/**
 * The user's own profile: photo, nickname, phone and user ID. Change ID asks EditUserIDActivity
 * for a free ID (request 1008), which is then set on the chat server and kept.
 */
public class MyProfileActivity extends BaseActivity {

	private static final int REQUEST_CHANGE_ID = 1008;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it redraws only while this activity
	 * exists.
	 */
	private final BroadcastReceiver refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);
		setActionBarTitle(getString(R.string.title_my_profile));
		actionbar.setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.btnChangeId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MyProfileActivity.this, EditUserIDActivity.class), REQUEST_CHANGE_ID);
			}
		});
		registerReceiver(refresh, new IntentFilter("com.beldanix.DATA_REFRESH"));
		show();
	}

	private void show() {
		((TextView) findViewById(R.id.txtName)).setText(DatabaseUtils.getUserNickName(cr));
		((TextView) findViewById(R.id.txtPhone)).setText(DatabaseUtils.getUserPhone(cr));
		String userId = DatabaseUtils.getUserId(cr);
		((TextView) findViewById(R.id.txtUserId)).setText(userId == null ? "" : userId);
		// The photo comes from a fixed path, not from the profile rows.
		ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, (CircularImageView) findViewById(R.id.imgPhoto),
				mApp.user_photo_options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other requests and cancelled results change nothing.
		if (requestCode != REQUEST_CHANGE_ID || resultCode != RESULT_OK)
			return;
		// The chosen ID comes back in the TOKEN_ID extra.
		String userId = data.getStringExtra("TOKEN_ID");
		try {
			Map<String, String> reply = GlobalFunc.stringArrayToMap(mApp.getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1))
					.getFindFriendManager().setQueryForResult(new String[] { "class", "picaaccount", "cmd", "set_userid", "userid", userId }));
			// The reply array is turned into a map. Success needs the error key present with an
			// empty value, and a missing key counts as failure because "".equals(null) is false.
			if (!"".equals(reply.get("error"))) {
				GlobalFunc.showToast(this, R.string.cannot_change_userid, false);
				return;
			}
			// The local row is written only after the server accepted the ID, which keeps the two
			// in step.
			DatabaseUtils.insertOrUpdateProfile(cr, "user_id", userId);
			show();
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refresh);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
