/*
 * Searches the chat server for users and lists them; a tap opens that user's profile. The Search
 * button calls find with the trimmed text. find clears both the contact list and the adapter, then
 * fills them side by side, so adapter row positions always match indexes in found. A tap hands the
 * chosen contact to FriendProfileActivity through its static field before starting it, because the
 * intent carries no contact.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

import java.util.ArrayList;
import java.util.List;

/** Finds users by name or user ID; a tap opens the user's profile. */
public class FriendFindByIdOrNameActivity extends BaseActivity {

	/**
	 * Holds the Contact objects behind the adapter's rows, at the same positions. The click
	 * handler depends on this match.
	 */
	private final List<Contact> found = new ArrayList<Contact>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		setActionBarTitle(getString(R.string.find_by_id_or_name));
		actionbar.setDisplayHomeAsUpEnabled(true);
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.emptyView));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendProfileActivity.contact = found.get(position);
				startActivity(new Intent(FriendFindByIdOrNameActivity.this, FriendProfileActivity.class));
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = ((EditText) findViewById(R.id.edtSearch)).getText().toString().trim();
				// Blank or space-only input sends no request.
				if (text.length() > 0)
					find("Search", text, null, null);
			}
		});
	}

	/** Lists the users the chat server finds: mode "Search" by name or ID, "Shake" or "Nearby" by place. */
	protected void find(String mode, String name, String latitude, String longitude) {
		IImConnection conn = mApp.getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		found.clear();
		adapter.clear();
		try {
			// The user's own phone followed by "@" is the start of the user's own address, so the
			// loop drops the user from the results. For example, phone "5551234" filters out any
			// address starting "5551234@".
			String me = mPref.getString(GlobalConstrants.store_phone, "") + "@";
			// The name search passes null latitude and longitude, since only the place modes use
			// them.
			for (Contact c : conn.getFindFriendManager().getFindedFriends(mode, name, latitude, longitude)) {
				if (c.getAddress().getAddress().startsWith(me))
					continue;
				found.add(c);
				adapter.add(c.getName());
			}
		} catch (Exception e) {
			// A failure partway through the loop leaves the rows added so far on screen beside the
			// error toast.
			GlobalFunc.showToast(this, R.string.network_error, false);
		}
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
