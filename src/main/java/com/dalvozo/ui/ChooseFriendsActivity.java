/*
 * Reads call_from and queries friends with subscriptionType 4 and friend_state 0, sorted by
 * nickname without case. The two group modes show checkboxes and a Done button, which sends the
 * checked usernames to done(). The other modes act on a single tap: the file is shared first when
 * asked, then the friend's chat opens. All chat calls go through the connection of the stored
 * provider id. The friends cursor stays open for the adapter and taps, and closes in onDestroy.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.im.IChatSession;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.manager.ChatManager;
import com.dalvozo.views.MessageView;

import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;

/**
 * The friend picker. call_from says what the pick is for: a one-to-one chat (a tap opens it), a
 * new group chat (the chosen friends are invited to a new room), an invitation to the open group
 * (the chosen addresses go back as result.content), or sharing a file (share_file_path is sent
 * to the friend tapped).
 */
public class ChooseFriendsActivity extends BaseActivity {

	public static final String CALL_FROM_ONE_CHAT = "one_chat";
	public static final String CALL_FROM_GROUP_CHAT = "group_chat";
	public static final String CALL_FROM_GROUP_CHAT_INVITE = "group_chat_invite";
	public static final String CALL_FROM_FILE_SHARE = "file_share";

	/**
	 * Any value other than the two group modes behaves like one-to-one picking, including null.
	 */
	private String callFrom;
	private ListView list;
	/**
	 * The adapter reads this cursor, and taps and chosen() move it to read column 1, the username.
	 */
	private Cursor friends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_list_activity);
		callFrom = getIntent().getStringExtra("call_from");
		setActionBarTitle(getString(CALL_FROM_GROUP_CHAT.equals(callFrom) ? R.string.group_chat
				: CALL_FROM_GROUP_CHAT_INVITE.equals(callFrom) ? R.string.invite : R.string.choose_friend));
		actionbar.setDisplayHomeAsUpEnabled(true);
		friends = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "_id", "username", "nickname" },
				"subscriptionType=4 AND friend_state=0", null, "nickname COLLATE NOCASE");
		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.emptyView));
		// Only the two group modes allow multiple choice and show the Done button.
		boolean multiple = CALL_FROM_GROUP_CHAT.equals(callFrom) || CALL_FROM_GROUP_CHAT_INVITE.equals(callFrom);
		list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		list.setAdapter(new SimpleCursorAdapter(this, multiple ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, friends, new String[] { "nickname" }, new int[] { android.R.id.text1 }, 0));
		View done = findViewById(R.id.btnFirst);
		done.setVisibility(multiple ? View.VISIBLE : View.GONE);
		// The second button has no use on this screen, so it is hidden.
		findViewById(R.id.btnSecond).setVisibility(View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done(chosen());
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multiple-choice mode a tap only toggles the row's check, which the ListView
				// tracks itself.
				if (list.getChoiceMode() != ListView.CHOICE_MODE_NONE)
					return;
				friends.moveToPosition(position);
				String address = friends.getString(1);
				// openChat still runs after a share, so the picker ends in the friend's chat even
				// when the upload failed and showed its toast.
				if (CALL_FROM_FILE_SHARE.equals(callFrom))
					shareFile(address);
				openChat(address);
			}
		});
	}

	private String[] chosen() {
		ArrayList<String> out = new ArrayList<String>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// getCheckedItemPositions can keep rows that were unchecked again with the value false,
		// hence the valueAt test; moveToPosition skips positions the cursor does not have.
		for (int i = 0; i < checked.size(); i++)
			if (checked.valueAt(i) && friends.moveToPosition(checked.keyAt(i)))
				out.add(friends.getString(1));
		return out.toArray(new String[0]);
	}

	private IImConnection connection() {
		// Every session lookup here uses the provider id stored in preferences, or -1 when none is
		// stored.
		return mApp.getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
	}

	private void done(String[] addresses) {
		// With nothing chosen the picker shows a toast and stays open.
		if (addresses.length == 0) {
			GlobalFunc.showToast(this, R.string.choose_friend, false);
			return;
		}
		// For an invitation the addresses go back to the caller, which does the inviting, so no
		// room is joined here.
		if (CALL_FROM_GROUP_CHAT_INVITE.equals(callFrom)) {
			setResult(RESULT_OK, new Intent().putExtra("result.content", addresses).putExtra("call_from", callFrom));
			finish();
			return;
		}
		try {
			String nickname = DatabaseUtils.getUserNickName(cr);
			String room = "g" + System.currentTimeMillis() + "@conference.im.example";
			// This user joins the new room first. Each chosen friend is then invited with the
			// reason header followed by this user's nickname in parentheses.
			IChatSession session = connection().getChatSessionManager().joinMultiUserChatSession(nickname, room);
			for (String address : addresses)
				session.inviteContact(getString(R.string.invite_reason_header_text) + "(" + nickname + ")", address);
			openChat(room);
		} catch (Exception e) {
			// Any failure while joining or inviting leaves the picker open with a toast.
			GlobalFunc.showToast(this, R.string.cant_connect_to_server, false);
		}
	}

	/** Sends the shared file to address as ChatRoomActivity sends one. */
	private void shareFile(String address) {
		try {
			String path = getIntent().getStringExtra("share_file_path");
			String type = getIntent().getStringExtra("share_file_type");
			long chatId = connection().getChatSessionManager().getChatSession(address).getId();
			String packetId = Packet.nextID();
			// The row is stored first, with body UPLOADING + path under the new packet id.
			// ChatManager.sendFile later finds it by that id and replaces the body with the
			// uploaded URL.
			Imps.insertMessageInDb(cr, false, chatId, true, null, MessageView.UPLOADING + path, GlobalFunc.getCurrentUTCTime(),
					Imps.MESSAGE_OUTGOING, 0, packetId, type);
			// Maps the MIME prefix to ChatManager's type codes: "image/jpeg" gives 1, "audio/…" 2,
			// "video/…" 3, and "application/pdf" or null gives 4.
			int kind = type == null ? 4 : type.startsWith("image") ? 1 : type.startsWith("audio") ? 2 : type.startsWith("video") ? 3 : 4;
			ChatManager.sendFile(mPref.getLong(GlobalConstrants.store_picaProviderId, -1), mPref.getLong(GlobalConstrants.store_picaAccountId, -1),
					address, path, null, kind, packetId);
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.error_failed_to_upload, false);
		}
	}

	private void openChat(String address) {
		try {
			long chatId = connection().getChatSessionManager().getChatSession(address).getId();
			Cursor c = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "nickname", "provider" }, "username=?",
					new String[] { address }, null);
			// If the address has no contact row, getString throws and the catch shows the toast
			// instead of opening the chat.
			c.moveToFirst();
			Intent i = new Intent(this, ChatRoomActivity.class);
			i.putExtra("chatContactId", chatId);
			i.putExtra("contactName", address);
			i.putExtra("nickname", c.getString(0));
			i.putExtra("providerId", c.getLong(1));
			c.close();
			startActivity(i);
			// The picker closes once the chat has opened.
			finish();
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.error_cant_get_session, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor that the adapter and the taps read, and that is left open for the
		// activity's lifetime.
		if (friends != null)
			friends.close();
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
