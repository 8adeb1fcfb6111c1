/*
 * Lists nearby users by reusing the friend-search screen with its search box and button hidden,
 * and passing the last known latitude and longitude to the inherited find in "Nearby" mode.
 */
package com.dalvozo.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.dalvozo.R;
import com.dalvozo.global.GlobalFunc;

/** The users near the user's last known location, as the chat server finds them. */
public class NearbyActivity extends FriendFindByIdOrNameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.nearby_prompt));
		findViewById(R.id.edtSearch).setVisibility(View.GONE);
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		// Without a server login it leaves at once; without a location fix it only asks for
		// location to be turned on and searches nothing.
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
			finish();
			return;
		}
		Location location = mApp.getLastLocation();
		if (location == null)
			GlobalFunc.enableLocation(this);
		else
			find("Nearby", "", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}
}
