/*
 * Builds a pick list from the CountryCodes string array and returns the chosen country to the
 * caller as a result. Each entry is split on a comma into the dialling code and the region code.
 * The region code is turned into a country name in the device language through Locale. One extra
 * row is added after all the countries. Its position equals the array length, and the click
 * handler uses that to tell it apart.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The countries of the CountryCodes array; a tap returns country_code ("+&lt;code&gt;"), region
 * (the ISO code) and flag_id (the flag drawable's id); "+Others" returns no country.
 */
public class CountryListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		setActionBarTitle(getString(R.string.country));
		actionbar.setDisplayHomeAsUpEnabled(true);
		final String[] codes = getResources().getStringArray(R.array.CountryCodes);
		ArrayList<String> rows = new ArrayList<String>();
		for (String entry : codes) {
			String[] parts = entry.split(",");
			// Each entry must hold a comma. For example, "44,GB" becomes the display name of
			// region GB followed by " (+44)".
			rows.add(new Locale("", parts[1]).getDisplayCountry() + " (+" + parts[0] + ")");
		}
		// This row is added after the loop, so it always lands at index codes.length.
		rows.add(getString(R.string.others));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// Positions 0 to codes.length - 1 map one-to-one onto the array entries. Only the
				// extra row sets no region or flag extras.
				if (position == codes.length) {
					result.putExtra("country_code", "+Others");
				} else {
					String[] parts = codes[position].split(",");
					result.putExtra("country_code", "+" + parts[0]);
					result.putExtra("region", parts[1]);
					result.putExtra("flag_id", String.valueOf(R.drawable.country_flag));
				}
				// The result goes back to the caller with RESULT_OK. Leaving by the home button
				// finishes without a result.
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
