/*
 * Stand-in for Google Maps' SupportMapFragment (a map renderer): its view is a plain grey panel
 * saying where the map would be. It draws no map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The real fragment returns a view that hosts a map; this one returns a plain text panel.
		TextView panel = new TextView(inflater.getContext());
		panel.setText("Map");
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(0xFFCFD8DC);
		panel.setTextColor(0xFF37474F);
		return panel;
	}
}
