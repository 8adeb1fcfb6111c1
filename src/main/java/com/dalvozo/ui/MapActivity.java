/*
 * Adds a map fragment, reverse-geocodes the application's last known location, and returns that
 * place to the caller. Both the label and the result come from the one location read in onCreate.
 * The Geocoder match is optional, so every use of address has a fallback.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

import java.util.List;

/**
 * Picks the place to send: the map around the user's last known location, and Send, which
 * returns its latitude, longitude, country, locality and feature.
 */
public class MapActivity extends BaseActivity {

	private Location location;
	private Address address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		setActionBarTitle(getString(R.string.send_location));
		actionbar.setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the fragment itself, so it is added only
		// on first creation.
		if (savedInstanceState == null) {
			GoogleMapFragment map = new GoogleMapFragment();
			map.setActivity(this);
			getSupportFragmentManager().beginTransaction().add(R.id.mapContainer, map).commit();
		}
		location = mApp.getLastLocation();
		// Without a known location there is nothing to send, so the screen closes with no result.
		if (location == null) {
			finish();
			return;
		}
		try {
			// Asks for at most one match. An empty list, a null list or an exception all leave
			// address null.
			List<Address> found = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			address = found == null || found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			address = null;
		}
		((TextView) findViewById(R.id.txtPlace)).setText(address == null ? location.getLatitude() + ", " + location.getLongitude()
				: address.getCountryName() + " " + address.getLocality() + " " + address.getFeatureName());
		findViewById(R.id.btnSendPlace).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("latitude", location.getLatitude());
				result.putExtra("longitude", location.getLongitude());
				// Without an address, the three text extras are empty strings, while latitude and
				// longitude are always set.
				result.putExtra("country", address == null ? "" : address.getCountryName());
				result.putExtra("locality", address == null ? "" : address.getLocality());
				result.putExtra("feature", address == null ? "" : address.getFeatureName());
				setResult(RESULT_OK, result);
				finish();
			}
		});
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
