/*
 * Exercises ChooseFriendsActivity in its group-chat and file-share modes, and
 * FriendListEditActivity in its friend and chat modes, each mode chosen by the call_from extra.
 * setUp registers the account, has the peer ask to subscribe and approves the request, so the peer
 * is the single friend at row 0 of every list. Tests then click that row and check what the peer
 * received in peerEvents or what the contacts table holds.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.provider.Imps;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ChatServer;

/** The friend picker's uses and the friend and chat list editor. */
@RunWith(RobolectricTestRunner.class)
public class FriendPickerTest {

	private ChatServer.Account peer;
	private final List<String[]> peerEvents = new ArrayList<String[]>();
	private IContactListManager contacts;

	@Before
	public void setUp() throws Exception {
		World.start();
		World.register("99112233", "Ada");
		peer = World.peer("97622220002", "Peer", peerEvents);
		// The subscribe request followed by the approval makes the peer a friend; the pickers' row
		// 0 depends on it.
		World.chat.request(peer.phone, new String[] { "class", "roster", "cmd", "subscribe", "to", "97699112233@im.example" });
		contacts = ImApp.getInstance().getConnection(1).getContactListManager();
		contacts.approveSubscription(contacts.getContact(peer.address()));
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private static ChooseFriendsActivity picker(Intent intent) {
		// The picker is built from intent and laid out so World.row can reach its list rows.
		ChooseFriendsActivity picker = Robolectric.buildActivity(ChooseFriendsActivity.class, intent).setup().get();
		World.layout(picker);
		return picker;
	}

	@Test
	public void groupChatInvitesTheChosenFriendsToANewRoom() throws Exception {
		ChooseFriendsActivity picker = picker(new Intent().putExtra("call_from", ChooseFriendsActivity.CALL_FROM_GROUP_CHAT));
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Choosing row 0 and pressing the first button creates a room and invites the peer. The
		// invitation's room name must start with g and be the contactName of the ChatRoomActivity
		// started next.
		list.performItemClick(World.row(list, 0), 0, 0);
		picker.findViewById(R.id.btnFirst).performClick();
		Map<String, String> invitation = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("invitation", invitation.get("event"));
		assertTrue(invitation.get("room").startsWith("g"));
		Intent room = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(invitation.get("room"), room.getStringExtra("contactName"));
	}

	@Test
	public void fileShareSendsTheFileToTheFriendTapped() throws Exception {
		java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
		java.io.FileWriter w = new java.io.FileWriter(file);
		w.write("shared");
		w.close();
		ChooseFriendsActivity picker = picker(new Intent().putExtra("call_from", ChooseFriendsActivity.CALL_FROM_FILE_SHARE)
				.putExtra("share_file_path", file.getPath()).putExtra("share_file_type", "text/plain"));
		ListView list = (ListView) picker.findViewById(R.id.list);
		list.performItemClick(World.row(list, 0), 0, 0);
		Map<String, String> got = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("*/*", got.get("mime"));
		assertEquals("shared", new java.util.Scanner(new java.net.URL(got.get("body")).openStream()).next());
	}

	@Test
	public void editorHidesOrDeletesFriendsAndDeletesChats() throws Exception {
		FriendListEditActivity edit = Robolectric.buildActivity(FriendListEditActivity.class,
				new Intent().putExtra("call_from", FriendListEditActivity.CALL_FROM_FRIEND_EDIT)).setup().get();
		World.layout(edit);
		ListView list = (ListView) edit.findViewById(R.id.list);
		// In friend-edit mode, selecting the peer and pressing the first button hides it. The list
		// empties and the contact's friend_state becomes FRIEND_STATE_HIDDEN.
		list.performItemClick(World.row(list, 0), 0, 0);
		edit.findViewById(R.id.btnFirst).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Cursor c = edit.getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "friend_state" }, "username=?",
				new String[] { peer.address() }, null);
		c.moveToFirst();
		assertEquals(Imps.FRIEND_STATE_HIDDEN, c.getInt(0));
		c.close();

		// A message from the peer creates the one chat that chat-edit mode lists; the second
		// button deletes it.
		World.chat.request(peer.phone, new String[] { "class", "chat", "cmd", "message", "to", "97699112233@im.example",
				"packetId", "p1", "body", "hi" });
		FriendListEditActivity chats = Robolectric.buildActivity(FriendListEditActivity.class,
				new Intent().putExtra("call_from", FriendListEditActivity.CALL_FROM_CHAT_EDIT)).setup().get();
		World.layout(chats);
		list = (ListView) chats.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(World.row(list, 0), 0, 0);
		chats.findViewById(R.id.btnSecond).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}
}
