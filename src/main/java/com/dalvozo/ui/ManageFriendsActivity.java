/*
 * Opens one list screen for hidden or blocked friends, passing the friend state as an extra, and
 * runs a contacts sync from this screen. The sync row turns the stored sync setting on before
 * asking the application to sync. The listener reports the outcome as a toast.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.SynchronizeContactsListener;

/**
 * Friend settings: the hidden and the blocked friends, and syncing the phone's contacts (the main
 * screen syncs them again while the setting is on).
 */
public class ManageFriendsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_friends_activity);
		setActionBarTitle(getString(R.string.menu_settings));
		actionbar.setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.rowHidden).setOnClickListener(this);
		findViewById(R.id.rowBlocked).setOnClickListener(this);
		findViewById(R.id.rowSyncContacts).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rowSyncContacts) {
			// Stored before the sync starts, so the setting stays on even if this sync fails.
			mPref.putInt(GlobalConstrants.SYNC_CONTACT_FRIENDS, 1);
			mApp.sync_phone(this, new SynchronizeContactsListener() {
				public void onFailed() {
					GlobalFunc.showToast(ManageFriendsActivity.this, R.string.network_error, false);
				}

				public void onComplete() {
					GlobalFunc.showToast(ManageFriendsActivity.this, R.string.contacts_synced, false);
				}
			});
			// The return keeps the sync row from also opening the hidden or blocked list.
			return;
		}
		// Any row other than the sync and hidden rows counts as blocked.
		startActivity(new Intent(this, FriendListHiddenOrBlockedActivity.class).putExtra("friend_state",
				v.getId() == R.id.rowHidden ? Imps.FRIEND_STATE_HIDDEN : Imps.FRIEND_STATE_BLOCKED));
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
