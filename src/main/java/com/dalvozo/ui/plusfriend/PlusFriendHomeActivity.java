/*
 * Shows the plus friend held in the static plusFriendItem. The caller must set that field before
 * starting the screen, and a null field closes the screen at once. Null text fields show as empty,
 * while the two counts always print as numbers.
 */
package com.dalvozo.ui.plusfriend;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.ui.BaseActivity;
import com.dalvozo.ui.plusfriend.datamodel.PlusFriendItem;

/** The home page of a plus friend (the static plusFriendItem): its name, status, followers, phone and site. */
public class PlusFriendHomeActivity extends BaseActivity {

	public static PlusFriendItem plusFriendItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		actionbar.setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.btnAction).setVisibility(View.GONE);
		// Copied to a local so the whole screen works from one item, even if the static field
		// changes.
		PlusFriendItem item = plusFriendItem;
		if (item == null) {
			finish();
			return;
		}
		setActionBarTitle(item.display_name);
		((TextView) findViewById(R.id.txtInfo)).setText(getString(R.string.plus_friend_home, item.display_name,
				item.status_message == null ? "" : item.status_message, item.follow_count, item.image_count,
				item.phone_number == null ? "" : item.phone_number, item.website == null ? "" : item.website));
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
