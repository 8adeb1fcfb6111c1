/*
 * Checks the IM connection that ImApp builds, end to end against the in-process ChatServer. It
 * covers chat messages, friend requests and blocking, account commands, group capacity and room
 * invitations. setUp gives each test a fresh provider and server with two accounts. It logs the
 * peer in so everything the server sends it lands in peerEvents as maps, and stores my phone and
 * password in preferences before creating the connection. It also registers an observer for
 * notification 5000. The peer's requests go straight to the server through asPeer, and each test
 * reads the app's side back through the content resolver.
 */
package com.dalvozo.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.DownloadData;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ChatServer;

/** The IM client as ImApp creates it, against the chat-server stand-in, with a second account as the peer. */
@RunWith(RobolectricTestRunner.class)
public class ImClientTest {

	private ChatServer server;
	private ChatServer.Account me;
	private ChatServer.Account peer;
	/**
	 * Every event the server pushes to the peer, as a map, in arrival order; tests usually read
	 * the last entry.
	 */
	private final List<Map<String, String>> peerEvents = new ArrayList<Map<String, String>>();
	private IImConnection conn;
	private ContentResolver cr;
	/**
	 * One entry per post of notification 5000: the id and the first argument.
	 */
	private final List<Object[]> posted = new ArrayList<Object[]>();
	private final NotificationCenter.NotificationCenterDelegate observer = new NotificationCenter.NotificationCenterDelegate() {
		public void didReceivedNotification(int id, Object... args) {
			// Only the first argument is kept; a post without arguments records null.
			posted.add(new Object[] { id, args.length > 0 ? args[0] : null });
		}
	};

	@Before
	public void setUp() throws Exception {
		com.dalvozo.World.freshProcess();
		server = ChatServer.reset();
		me = server.createAccount("97611110001", "Me");
		peer = server.createAccount("97622220002", "Peer");
		server.login(peer.phone, peer.password, new ChatServer.Client() {
			public void onEvent(String[] event) {
				peerEvents.add(GlobalFunc.stringArrayToMap(event));
			}
		});
		// My phone and password go into preferences before the connection is created. The
		// isServerLogined assertion then confirms that creating it logged in.
		mPref.putString(GlobalConstrants.store_phone, me.phone);
		mPref.putString(GlobalConstrants.store_planpassword, me.password);
		ImApp app = (ImApp) RuntimeEnvironment.getApplication();
		conn = app.createConnection(1, 1);
		assertTrue(app.isServerLogined());
		cr = app.getContentResolver();
		// Added after the connection exists, so posts made during login are not recorded.
		// NotificationCenter is a singleton, so tearDown must remove the observer or later tests
		// would still feed this list.
		NotificationCenter.getInstance().addObserver(observer, 5000);
	}

	@After
	public void tearDown() {
		NotificationCenter.getInstance().removeObserver(observer, 5000);
		// Destroys the image loader singleton, so the next test does not start with this one's
		// instance.
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Sends a flat key/value query to the server as the peer account, bypassing the app, and
	 * returns the server's reply array.
	 */
	private String[] asPeer(String... query) {
		return server.request(peer.phone, query);
	}

	private Cursor messages(long chatId) {
		// The rows of one chat in insertion order (sorted by _id). Columns 0 to 3 are body, type,
		// is_delivered and packet_id.
		return cr.query(Imps.Messages.CONTENT_URI, new String[] { "body", "type", "is_delivered", "packet_id" },
				"thread_id=?", new String[] { String.valueOf(chatId) }, "_id");
	}

	@Test
	public void messagesTravelBothWaysWithUnreadCountAndAck() throws Exception {
		// The assertions below read the provider without waiting. The incoming message must
		// therefore be stored by the time this request returns.
		asPeer("class", "chat", "cmd", "message", "to", me.address(), "packetId", "p1", "body", "hello");

		// The incoming message created a session keyed by the peer's address. Its id is the
		// thread_id that the message rows carry.
		IChatSession session = conn.getChatSessionManager().getChatSession(peer.address());
		long chatId = session.getId();
		Cursor c = messages(chatId);
		assertTrue(c.moveToFirst());
		assertEquals("hello", c.getString(0));
		assertEquals(Imps.MESSAGE_INCOMING, c.getInt(1));
		c.close();
		// The count is checked under 0 and under this chat's id; both show the single incoming
		// message.
		assertEquals(1, Imps.Notifications.getNotificationCount(cr, "chatting", "chat", 0));
		assertEquals(1, Imps.Notifications.getNotificationCount(cr, "chatting", "chat", (int) chatId));

		String packetId = session.sendMessage("hi back");
		c = messages(chatId);
		assertTrue(c.moveToLast());
		assertEquals("hi back", c.getString(0));
		assertEquals(Imps.MESSAGE_OUTGOING, c.getInt(1));
		// is_delivered is expected to be 1 as soon as sendMessage returns, with no wait in
		// between.
		assertEquals(1, c.getInt(2));
		c.close();
		// The last post of notification 5000 carries the packet id that sendMessage returned.
		assertEquals(packetId, posted.get(posted.size() - 1)[1]);
		// The peer's newest event is this message, with my address as its sender.
		Map<String, String> received = peerEvents.get(peerEvents.size() - 1);
		assertEquals("message", received.get("event"));
		assertEquals("hi back", received.get("body"));
		assertEquals(me.address(), received.get("from"));
	}

	private Cursor contact(String address) {
		// Asserts that the contact exists and leaves the cursor on its row; the caller closes it.
		Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "subscriptionType", "subscriptionMessage" },
				"username=?", new String[] { address }, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void friendRequestIsReceivedApprovedAndTheFriendBlocked() throws Exception {
		asPeer("class", "roster", "cmd", "subscribe", "to", me.address(), "greeting", "Let's talk");
		Cursor c = contact(peer.address());
		// The requester's row stores subscription type 3 and the greeting text. After approval the
		// same column reads 4.
		assertEquals(3, c.getInt(0));
		assertEquals("Let's talk", c.getString(1));
		c.close();
		assertEquals(1, Imps.Notifications.getNotificationCount(cr, "find", "request", 0));

		IContactListManager contacts = conn.getContactListManager();
		Contact request = contacts.getContact(peer.address());
		// Approval reaches the server, which sends the peer a 'subscribed' event. The request
		// notification count drops back to 0.
		contacts.approveSubscription(request);
		c = contact(peer.address());
		assertEquals(4, c.getInt(0));
		c.close();
		assertEquals("subscribed", peerEvents.get(peerEvents.size() - 1).get("event"));
		assertEquals(0, Imps.Notifications.getNotificationCount(cr, "find", "request", 0));

		assertFalse(contacts.isBlocked(peer.address()));
		assertEquals(0, contacts.blockContact(peer.address()));
		assertTrue(contacts.isBlocked(peer.address()));
		// A blocked user's messages no longer arrive.
		int before = peerEvents.size();
		asPeer("class", "chat", "cmd", "message", "to", me.address(), "packetId", "p2", "body", "still there?");
		// After blocking, the peer's own list grows by exactly one event for its message. My chat
		// notification count stays at 0, so the blocked message leaves no unread entry.
		assertEquals(1, peerEvents.size() - before);
		assertEquals(0, Imps.Notifications.getNotificationCount(cr, "chatting", "chat", 0));
	}

	@Test
	public void deleteAccountRemovesItOnTheServerAndUnknownCommandsAnswerError() throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		query.put("class", "picaaccount");
		query.put("cmd", "no_such_cmd");
		// setQueryForResult takes the query as a flat array and returns the reply as one,
		// converted through GlobalFunc both ways. A command the server does not know is answered
		// with an error key.
		Map<String, String> reply = GlobalFunc.stringArrayToMap(
				conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(query)));
		assertTrue(reply.containsKey("error"));

		query.put("cmd", "delete_account");
		// The same map with cmd replaced. Afterwards the server has no account for my phone, and
		// logging in with the old password fails.
		reply = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(query)));
		assertFalse(reply.containsKey("error"));
		assertNull(server.getAccount(me.phone));
		assertFalse(server.login(me.phone, me.password, null));
	}

	@Test
	public void joiningAFullStudentGroupAnswersFulled() throws Exception {
		// With capacity 1 in the third argument, the peer's join fills the group, so my later join
		// is refused.
		server.addEventGroup("g1", "Group One", 1);
		server.addStudent(me.phone);
		server.addStudent(peer.phone);
		// A successful join is answered with an error entry whose value is empty, not with the key
		// missing.
		assertEquals("", GlobalFunc.stringArrayToMap(
				asPeer("class", "event", "cmd", "s_event_insertmembers", "groupid", "g1")).get("error"));

		// The app's DownloadData, tied to this connection, sends the same join as me.
		DownloadData download = DownloadData.getInstance(conn, RuntimeEnvironment.getApplication());
		Map<String, String> reply = GlobalFunc.stringArrayToMap(
				download.setQueryForResult(new String[] { "class", "event", "cmd", "s_event_insertmembers", "groupid", "g1" }));
		assertEquals("fulled", reply.get("error"));
	}

	@Test
	public void invitationIsStoredPostedAndAcceptedIntoTheRoom() throws Exception {
		final List<Object> invitations = new ArrayList<Object>();
		// Collects the first argument of each post of notification 6000. The observer is removed
		// right after the invite, so only that invitation is counted.
		NotificationCenter.NotificationCenterDelegate invited = new NotificationCenter.NotificationCenterDelegate() {
			public void didReceivedNotification(int id, Object... args) {
				invitations.add(args[0]);
			}
		};
		NotificationCenter.getInstance().addObserver(invited, 6000);
		String room = "friends@" + ChatServer.ROOM_DOMAIN;
		// The room is created before the invite, so the stored invitation carries the room's name,
		// and the peer's nickname as the sender.
		asPeer("class", "room", "cmd", "create_room", "room", room, "name", "Friends");
		asPeer("class", "room", "cmd", "invite", "room", room, "to", me.address(), "reason", "join us");
		NotificationCenter.getInstance().removeObserver(invited, 6000);
		assertEquals(1, invitations.size());
		// The posted argument is a Long, the same id that acceptInvitation takes below.
		long invitationId = (Long) invitations.get(0);
		Cursor c = cr.query(Imps.Invitation.CONTENT_URI, new String[] { "groupName", "sender", "note" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Friends", c.getString(0));
		assertEquals("Peer", c.getString(1));
		c.close();

		// Accepting makes the peer, already in the room, receive a 'joined' event, and creates a
		// chat session for the room's address.
		conn.acceptInvitation(invitationId);
		assertEquals("joined", peerEvents.get(peerEvents.size() - 1).get("event"));
		long chatId = conn.getChatSessionManager().getChatSession(room).getId();
		// Members are queried with the session id appended to the URI. Filtering out type '2'
		// leaves the peer as the first row.
		c = cr.query(Imps.GroupMembers.CONTENT_URI.buildUpon().appendPath(String.valueOf(chatId)).build(),
				new String[] { "username" }, "type != '2'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(peer.address(), c.getString(0));
		c.close();
		assertNotNull(conn.getChatSessionManager().getChatSession(room));
	}
}
