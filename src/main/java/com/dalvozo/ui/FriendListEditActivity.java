/*
 * Lets the user tick rows of a contacts query and delete or hide them, in one of two modes chosen
 * by the call_from extra. load runs a query whose filter depends on the mode and binds a
 * multiple-choice list to its cursor. apply walks the ticked positions, moves the cursor to each
 * one and acts on that row, then broadcasts a friend-list reload and calls load again. This
 * activity owns the cursor field and closes it before each new query and in onDestroy.
 */
package com.dalvozo.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.views.FriendListFilterView;

/**
 * Editing the friend list (hide or delete the chosen friends) or the chat list (delete the chosen
 * chats), as call_from says.
 */
public class FriendListEditActivity extends BaseActivity {

	public static final int CALL_FROM_FRIEND_EDIT = 1;
	public static final int CALL_FROM_CHAT_EDIT = 2;

	private boolean chatEdit;
	private ListView list;
	private Cursor rows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_list_activity);
		// Any value other than CALL_FROM_CHAT_EDIT, including a missing extra, selects friend
		// editing.
		chatEdit = getIntent().getIntExtra("call_from", CALL_FROM_FRIEND_EDIT) == CALL_FROM_CHAT_EDIT;
		setActionBarTitle(getString(R.string.menu_edit));
		actionbar.setDisplayHomeAsUpEnabled(true);
		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.emptyView));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		load();
		Button hide = (Button) findViewById(R.id.btnFirst);
		hide.setText(R.string.hide);
		// Chats can only be deleted, so the hide button is removed in chat mode. The second button
		// deletes in both modes.
		hide.setVisibility(chatEdit ? View.GONE : View.VISIBLE);
		hide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				apply(false);
			}
		});
		findViewById(R.id.btnSecond).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				apply(true);
			}
		});
	}

	private void load() {
		if (rows != null)
			rows.close();
		// Column order matters, because apply reads _id at index 0, username at 1 and nickname at
		// 2. Rows are sorted by nickname, ignoring case.
		rows = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "_id", "username", "nickname" },
				chatEdit ? "chats.contact_id IS NOT NULL" : "subscriptionType=4 AND friend_state=0", null, "nickname COLLATE NOCASE");
		// Ticks are cleared because positions in the new cursor no longer match the old ones.
		list.clearChoices();
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, rows,
				new String[] { "nickname" }, new int[] { android.R.id.text1 }, 0));
	}

	/** Deletes (delete true) or hides the chosen rows. */
	private void apply(boolean delete) {
		try {
			IContactListManager contacts = mApp.getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1))
					.getContactListManager();
			SparseBooleanArray checked = list.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				// The checked array also keeps positions that were ticked and then unticked, with
				// the value false, so those are skipped. A position the cursor can't reach is
				// skipped as well.
				if (!checked.valueAt(i) || !rows.moveToPosition(checked.keyAt(i)))
					continue;
				// The username column holds the contact's address, used for the Contact and for
				// hiding.
				String address = rows.getString(1);
				if (chatEdit)
					getContentResolver().delete(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, rows.getLong(0)), null, null);
				else if (delete)
					contacts.declineSubscription(new Contact(new XmppAddress(address), rows.getString(2)));
				else
					contacts.hideContact(address);
			}
			// Reached only if every row went through. An exception on one row stops the loop,
			// keeps the earlier changes and skips the reload.
			sendBroadcast(new android.content.Intent(FriendListFilterView.ACTION_FRIEND_LIST_RELOAD));
			load();
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
		}
	}

	@Override
	protected void onDestroy() {
		if (rows != null)
			rows.close();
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
