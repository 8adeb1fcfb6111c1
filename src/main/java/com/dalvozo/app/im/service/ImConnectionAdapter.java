/*
 * Runs one signed-in account against ChatServer. login reads the phone number and password from
 * the preferences and registers this object as the client for events. Every later request goes
 * through query, which needs a successful login and reads the reply pairs into a map. onEvent
 * sorts incoming events by their "event" key and writes the matching Imps rows. The three inner
 * managers and ChatSession use the same loggedIn and phone state, the same upsertContact and
 * ensureChat helpers, and the same notification ids, so changes started on the server and changes
 * started on the phone end up in the same rows.
 */
package com.dalvozo.app.im.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.im.IChatSession;
import com.dalvozo.app.im.IChatSessionManager;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IFindFriendManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.service.StickerPackageDownloadHttpHandler.StatusBarNotifier;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.ui.MainTabNavigationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ChatServer;

/**
 * The client of one account: it keeps the Imps rows in step with the chat server and turns the
 * server's events into rows, broadcasts and in-app notifications (NotificationCenter ids: 5000 ack,
 * 6000 invitation, 6001/6002 member joined/left, 7000 logged in, 50010 chat refresh,
 * 70000 badges or kicked, 80001 friend list reload).
 */
public class ImConnectionAdapter implements IImConnection, ChatServer.Client {

	public static final String DOMAIN = "im.example";
	public static final int ERROR_NOT_LOGGED_IN = -202;

	/**
	 * Shared by every instance and changed only inside the synchronized nextPacketId.
	 */
	private static int packetCounter;

	final long providerId;
	final long accountId;
	final Context context;
	final ContentResolver cr;
	private String phone;
	private boolean loggedIn;

	private final ContactListManager contactListManager = new ContactListManager();
	private final ChatSessionManager chatSessionManager = new ChatSessionManager();
	private final FindFriendManager findFriendManager = new FindFriendManager();

	public ImConnectionAdapter(Context context, long providerId, long accountId) {
		this.context = context;
		this.cr = context.getContentResolver();
		this.providerId = providerId;
		this.accountId = accountId;
	}

	/** Creates a chat account; the reply has "error" "" and the account's "password", or the error. */
	public static Map<String, String> createAccount(String phone, String nickname) {
		// This is static and does not need a login. The request is sent as the new account's phone
		// number.
		return GlobalFunc.stringArrayToMap(ChatServer.getInstance().request(phone,
				new String[] { "class", "picaaccount", "cmd", "create_account", "phone", phone, "nickname", nickname }));
	}

	/** Logs in with the account the preferences hold; posts 7000 on success. */
	public boolean login() {
		phone = mPref.getString(GlobalConstrants.store_phone, null);
		// With no stored phone number the server is never contacted and the result is false.
		loggedIn = phone != null && ChatServer.getInstance().login(phone,
				mPref.getString(GlobalConstrants.store_planpassword, ""), this);
		if (loggedIn)
			NotificationCenter.getInstance().postNotificationName(7000);
		return loggedIn;
	}

	public void logout() {
		// The server is told only when a session exists. The local flag is cleared either way.
		if (loggedIn)
			ChatServer.getInstance().logout(phone);
		loggedIn = false;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	static synchronized String nextPacketId() {
		// Example: a clock reading that ends in 12345 on the third call gives "pkt12345-3". The
		// counter is what keeps ids unique within one process.
		return "pkt" + System.currentTimeMillis() % 100000 + "-" + (++packetCounter);
	}

	/** A query to the server; the reply as a map ("error" is "" on success). */
	Map<String, String> query(String... pairs) throws RemoteException {
		// The pairs are keys and values in turn. Throwing here means every server call fails fast
		// until login succeeds.
		if (!loggedIn)
			throw new RemoteException("not logged in");
		return GlobalFunc.stringArrayToMap(ChatServer.getInstance().request(phone, pairs));
	}

	private static boolean ok(Map<String, String> reply) {
		// A reply with no "error" key counts as a failure.
		return "".equals(reply.get("error"));
	}

	private static String userOf(String address) {
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	// ---- Imps rows ----

	private long findContact(String address) {
		// username is UNIQUE in contacts, so at most one row matches. -1 means the contact is
		// unknown.
		Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "_id" }, "username=?", new String[] { address }, null);
		try {
			return c != null && c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/** The contact row of address, made with the given values if missing, else updated with them. */
	long upsertContact(String address, ContentValues values) {
		long id = findContact(address);
		// An existing row is updated only when there is something to write. Callers can pass empty
		// values just to get the id.
		if (id >= 0) {
			if (values.size() > 0)
				cr.update(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, id), values, null, null);
			return id;
		}
		values.put("username", address);
		values.put("provider", providerId);
		values.put("account", accountId);
		if (!values.containsKey("nickname"))
			values.put("nickname", userOf(address));
		return ContentUris.parseId(cr.insert(Imps.Contacts.CONTENT_URI, values));
	}

	/** The chat with address, made if missing; a room address makes a group chat. */
	long ensureChat(String address, String nickname) {
		// An address containing "@conference." is taken to be a room. It makes the contact type
		// group and sets the chat's groupchat to 1.
		boolean group = address.contains("@conference.");
		ContentValues values = new ContentValues();
		if (group)
			values.put("type", Imps.CONTACT_TYPE_GROUP);
		// A nickname is applied only to a new contact, so a name that is already stored is kept.
		if (nickname != null && findContact(address) < 0)
			values.put("nickname", nickname);
		long id = upsertContact(address, values);
		Cursor c = cr.query(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, id), new String[] { "contact_id" }, null, null, null);
		try {
			// The chat row is inserted only when it is missing. Its contact_id is the contact's
			// _id, so the chat id and the contact id are always the same.
			if (c == null || !c.moveToFirst()) {
				ContentValues chat = new ContentValues();
				chat.put("contact_id", id);
				chat.put("groupchat", group ? 1 : 0);
				cr.insert(Imps.Chats.CONTENT_URI, chat);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return id;
	}

	private void setSubscription(String address, String nickname, int type, String greeting) {
		ContentValues values = new ContentValues();
		values.put("subscriptionType", type);
		if (nickname != null && nickname.length() > 0)
			values.put("nickname", nickname);
		if (greeting != null)
			values.put("subscriptionMessage", greeting);
		long id = upsertContact(address, values);
		// A received request adds 1 to this contact's friend-request badge, and any other state
		// clears it. Contact ids come from AUTOINCREMENT and start at 1, so the id is never the 0
		// that would clear every contact's count.
		if (type == Imps.SUBSCRIPTION_RECEIVED)
			Imps.Notifications.addNotificationCount(cr, "find", "request", (int) id, 1);
		else
			Imps.Notifications.removeNotificationCount(cr, "find", "request", (int) id);
		NotificationCenter.getInstance().postNotificationName(70000, (Object) null);
		NotificationCenter.getInstance().postNotificationName(80001);
	}

	private void setMembers(long chatId, String members) {
		// Removes every member first, so the list given becomes the whole membership. Members are
		// separated by ":::".
		cr.delete(ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, chatId), null, null);
		if (members == null || members.length() == 0)
			return;
		for (String member : members.split(":::"))
			addMember(chatId, member, null);
	}

	private void addMember(long chatId, String member, String nickname) {
		// The user's own address, phone@DOMAIN, is never stored as a member.
		if (member.equals(phone + "@" + DOMAIN))
			return;
		ContentValues values = new ContentValues();
		values.put("groupId", chatId);
		values.put("username", member);
		values.put("nickname", nickname == null || nickname.length() == 0 ? userOf(member) : nickname);
		cr.insert(Imps.GroupMembers.CONTENT_URI, values);
	}

	// ---- events from the server ----

	@Override
	public void onEvent(String[] event) {
		Map<String, String> e = GlobalFunc.stringArrayToMap(event);
		String type = e.get("event");
		String from = e.get("from");
		NotificationCenter center = NotificationCenter.getInstance();
		if ("message".equals(type)) {
			String room = e.get("room");
			// A message sent in a room belongs to the room's chat, and any other message belongs
			// to the sender's chat. Either chat is created if it does not exist yet.
			long chatId = ensureChat(room != null ? room : from, e.get("nickname"));
			Imps.insertMessageInDb(cr, room != null, chatId, false, e.get("nickname"), e.get("body"),
					GlobalFunc.getCurrentUTCTime(), Imps.MESSAGE_INCOMING, 0, e.get("packetId"), e.get("mime"));
			Imps.setLastMessage(cr, chatId, e.get("body"));
			ContentValues unread = new ContentValues();
			unread.put("last_unread_message", e.get("body"));
			cr.update(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId), unread, null, null);
			Imps.Notifications.addNotificationCount(cr, "chatting", "chat", (int) chatId, 1);
			// The status-bar notice is skipped only when ChatRoomActivity is in the foreground
			// showing this same chat. The unread count still goes up in that case.
			if (!(GlobalConstrants.foregroundActivity instanceof ChatRoomActivity
					&& ((ChatRoomActivity) GlobalConstrants.foregroundActivity).getChatId() == chatId)) {
				Intent open = new Intent(context, ChatRoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("chatContactId", chatId).putExtra("contactName", room != null ? room : from)
						.putExtra("nickname", e.get("nickname")).putExtra("providerId", providerId);
				StatusBarNotifier.notifyChat(context, providerId, chatId, e.get("nickname"), e.get("body"), open);
			}
			center.postNotificationName(50010);
			center.postNotificationName(70000, (Object) null);
		} else if ("ack".equals(type)) {
			ContentValues values = new ContentValues();
			values.put("is_delivered", 1);
			// Matched on packet_id across all chats, so an ack marks the message this adapter sent
			// with that id.
			cr.update(Imps.Messages.CONTENT_URI, values, "packet_id=?", new String[] { e.get("packetId") });
			center.postNotificationName(5000, e.get("packetId"));
		} else if ("subscribe".equals(type)) {
			setSubscription(from, e.get("nickname"), Imps.SUBSCRIPTION_RECEIVED, e.get("greeting"));
		} else if ("subscribed".equals(type)) {
			setSubscription(from, e.get("nickname"), Imps.SUBSCRIPTION_BOTH, null);
		} else if ("unsubscribed".equals(type)) {
			setSubscription(from, null, Imps.SUBSCRIPTION_NONE, null);
		} else if ("roster".equals(type)) {
			// A roster entry carries its own subscription type, so the friend-request badge
			// follows it the same way as the events above.
			setSubscription(from, e.get("nickname"), Integer.parseInt(e.get("subscriptionType")), e.get("greeting"));
		} else if ("presence".equals(type)) {
			ContentValues values = new ContentValues();
			values.put("mode", Integer.parseInt(e.get("mode")));
			// Matched by username, so presence from an address with no contact row changes
			// nothing.
			cr.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] { from });
			center.postNotificationName(80001);
		} else if ("invitation".equals(type)) {
			ContentValues values = new ContentValues();
			values.put("providerId", providerId);
			values.put("accountId", accountId);
			values.put("room", e.get("room"));
			values.put("groupName", e.get("groupName"));
			values.put("sender", e.get("nickname"));
			values.put("note", e.get("note"));
			// The new invitation id is posted with 6000. acceptInvitation and rejectInvitation
			// later take that same id.
			long id = ContentUris.parseId(cr.insert(Imps.Invitation.CONTENT_URI, values));
			center.postNotificationName(6000, Long.valueOf(id));
		} else if ("joined".equals(type)) {
			// A join for a room that is not yet known creates its chat before adding the member.
			addMember(ensureChat(e.get("room"), null), e.get("member"), e.get("nickname"));
			center.postNotificationName(6001, e.get("member"));
		} else if ("left".equals(type)) {
			long chatId = ensureChat(e.get("room"), null);
			cr.delete(ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, chatId), "username=?",
					new String[] { e.get("member") });
			center.postNotificationName(6002, e.get("member"));
		} else if ("typing".equals(type)) {
			context.sendBroadcast(new Intent(ChatRoomActivity.BROADCAST_HAS_NOTIFY_TYPING).putExtra("notify_typing_msg",
					context.getString(com.dalvozo.R.string.typing, e.get("nickname"))));
		} else if ("locked".equals(type)) {
			// The server ended this session: the account was deleted, or it logged in on another phone.
			loggedIn = false;
			// A state equal to DELETED's name sends the delete-account broadcast. Any other state,
			// including a missing one, sends the change-account broadcast.
			context.sendBroadcast(new Intent(GlobalConstrants.LockedUserState.DELETED.name().equals(e.get("state"))
					? MainTabNavigationActivity.BROADCAST_DELETE_ACCOUNT : MainTabNavigationActivity.BROADCAST_CHANGE_ACCOUNT));
		} else if ("studentevent_invite".equals(type)) {
			context.sendBroadcast(new Intent(MainTabNavigationActivity.BROADCAST_HAS_STUDENTEVENT_INVITE)
					.putExtra("se_invite_groupid", e.get("groupid")).putExtra("se_invite_groupname", e.get("groupname"))
					.putExtra("se_invite_adminname", e.get("adminname")));
		} else if ("studentevent_insert".equals(type)) {
			context.sendBroadcast(new Intent(MainTabNavigationActivity.BROADCAST_HAS_STUDENTEVENT_INSERT)
					.putExtra("se_insert_username", e.get("username")));
		} else if ("event_question".equals(type)) {
			context.sendBroadcast(new Intent(MainTabNavigationActivity.BROADCAST_HAS_EVENT_QUESTION));
		} else if ("kicked".equals(type)) {
			// For a room, the chat id and the contact id are the same. Deleting the chat makes
			// ImpsProvider remove its messages and members too, while the contact row stays.
			long chatId = findContact(e.get("room"));
			if (chatId >= 0)
				cr.delete(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId), null, null);
			center.postNotificationName(70000, userOf(e.get("room")));
		}
	}

	// ---- IImConnection ----

	@Override
	public IContactListManager getContactListManager() {
		return contactListManager;
	}

	@Override
	public IChatSessionManager getChatSessionManager() {
		return chatSessionManager;
	}

	@Override
	public IFindFriendManager getFindFriendManager() {
		return findFriendManager;
	}

	private String invitationRoom(long id) {
		Cursor c = cr.query(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, id), new String[] { "room" }, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public void acceptInvitation(long id) throws RemoteException {
		String room = invitationRoom(id);
		if (room == null)
			throw new RemoteException("no invitation " + id);
		// Joining comes first. If it throws, the invitation row is left in place and can be tried
		// again.
		chatSessionManager.joinMultiUserChatSession(null, room);
		cr.delete(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, id), null, null);
	}

	@Override
	public void rejectInvitation(long id) {
		cr.delete(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, id), null, null);
	}

	class ContactListManager implements IContactListManager {

		@Override
		public Contact getContact(String address) {
			Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "nickname", "subscriptionType", "type" },
					"username=?", new String[] { address }, null);
			try {
				if (c == null || !c.moveToFirst())
					return null;
				// XmppAddress drops any resource part, so the Contact's address is bare even when
				// the address passed in was not.
				Contact contact = new Contact(new XmppAddress(address), c.getString(0));
				contact.sub_type = c.getInt(1);
				contact.contact_type = c.getInt(2);
				return contact;
			} finally {
				if (c != null)
					c.close();
			}
		}

		@Override
		public boolean addContact(Contact contact) {
			ContentValues values = new ContentValues();
			// As in ensureChat, the nickname is set only when the contact is new. The result is
			// always true.
			if (findContact(contact.getAddress().getAddress()) < 0)
				values.put("nickname", contact.getName());
			upsertContact(contact.getAddress().getAddress(), values);
			return true;
		}

		private void subscription(String cmd, Contact contact, String greeting) throws RemoteException {
			String address = contact.getAddress().getAddress();
			Map<String, String> reply = query("class", "roster", "cmd", cmd, "to", address, "greeting", greeting);
			if (!ok(reply))
				throw new RemoteException(reply.get("error"));
			// The local subscription state comes from the server's reply, not from the command
			// that was sent.
			setSubscription(address, reply.get("nickname"), Integer.parseInt(reply.get("subscriptionType")), null);
		}

		@Override
		public void requestSubscription(Contact contact, String greeting) throws RemoteException {
			subscription("subscribe", contact, greeting);
		}

		@Override
		public void approveSubscription(Contact contact) throws RemoteException {
			subscription("approve", contact, null);
		}

		@Override
		public void declineSubscription(Contact contact) throws RemoteException {
			subscription("decline", contact, null);
		}

		/**
		 * Returns ERROR_NOT_LOGGED_IN, -1 when the server refuses, or 0. With a null cmd there is
		 * no server call and only the local row changes, although a login is still required.
		 */
		private int friendState(String address, String cmd, int state) throws RemoteException {
			if (!loggedIn)
				return ERROR_NOT_LOGGED_IN;
			if (cmd != null && !ok(query("class", "roster", "cmd", cmd, "to", address)))
				return -1;
			ContentValues values = new ContentValues();
			values.put("friend_state", state);
			upsertContact(address, values);
			NotificationCenter.getInstance().postNotificationName(80001);
			return 0;
		}

		@Override
		public boolean isBlocked(String address) {
			Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "friend_state" }, "username=?", new String[] { address }, null);
			try {
				return c != null && c.moveToFirst() && c.getInt(0) == Imps.FRIEND_STATE_BLOCKED;
			} finally {
				if (c != null)
					c.close();
			}
		}

		@Override
		public int blockContact(String address) throws RemoteException {
			return friendState(address, "block", Imps.FRIEND_STATE_BLOCKED);
		}

		@Override
		public int unBlockContact(String address) throws RemoteException {
			return friendState(address, "unblock", Imps.FRIEND_STATE_NORMAL);
		}

		@Override
		public int hideContact(String address) throws RemoteException {
			return friendState(address, null, Imps.FRIEND_STATE_HIDDEN);
		}

		@Override
		public int unHideContact(String address) throws RemoteException {
			return friendState(address, null, Imps.FRIEND_STATE_NORMAL);
		}

		@Override
		public void clearHistoryMessages(String address) {
			long id = findContact(address);
			if (id >= 0) {
				// messages/<id> deletes by thread_id, meaning every message in this chat. The
				// chat's preview is cleared after that.
				cr.delete(ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, id), null, null);
				Imps.setLastMessage(cr, id, null);
			}
		}
	}

	class ChatSessionManager implements IChatSessionManager {

		@Override
		public IChatSession getChatSession(String address) {
			// There is no server call here. The chat rows are created locally when they are
			// missing.
			return new ChatSession(ensureChat(address, null), address);
		}

		@Override
		public IChatSession joinMultiUserChatSession(String nickName, String roomAddress) throws RemoteException {
			// The room's user part is sent as its name, and the server's reply gives the name, and
			// the members, that the rows are built from.
			Map<String, String> reply = query("class", "room", "cmd", "create_room", "room", roomAddress, "name", userOf(roomAddress));
			if (!ok(reply))
				throw new RemoteException(reply.get("error"));
			long chatId = ensureChat(roomAddress, reply.get("name"));
			setMembers(chatId, reply.get("members"));
			return new ChatSession(chatId, roomAddress);
		}

		@Override
		public void showNotifyCount() {
			NotificationCenter.getInstance().postNotificationName(70000, (Object) null);
		}
	}

	class ChatSession implements IChatSession {
		private final long chatId;
		private final String address;

		ChatSession(long chatId, String address) {
			this.chatId = chatId;
			this.address = address;
		}

		@Override
		public long getId() {
			return chatId;
		}

		@Override
		public String getName() {
			return address;
		}

		@Override
		public String sendMessage(String text) throws RemoteException {
			String packetId = nextPacketId();
			// The row is written and the preview set before the send. If sendPacket throws, the
			// row stays with is_delivered at 0.
			Imps.insertMessageInDb(cr, address.contains("@conference."), chatId, false, null, text,
					GlobalFunc.getCurrentUTCTime(), Imps.MESSAGE_OUTGOING, 0, packetId, null);
			Imps.setLastMessage(cr, chatId, text);
			sendPacket(address, packetId, text, null);
			return packetId;
		}

		@Override
		public void inviteContact(String reason, String to) throws RemoteException {
			if (!ok(query("class", "room", "cmd", "invite", "room", address, "to", to, "reason", reason)))
				throw new RemoteException("invite failed");
		}

		@Override
		public void leave() throws RemoteException {
			// Only a room is left on the server. A one-to-one chat is just deleted locally,
			// together with its messages.
			if (address.contains("@conference.") && !ok(query("class", "room", "cmd", "leave_room", "room", address)))
				throw new RemoteException("leave failed");
			cr.delete(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId), null, null);
		}
	}

	/** Tells the user at address that this user is writing to them. */
	public void sendTyping(String to) {
		try {
			query("class", "chat", "cmd", "typing", "to", to);
		} catch (RemoteException e) {
			// Not logged in: no typing notice.
		}
	}

	/** Makes friends of type phone of the users among the phone numbers; returns how many. */
	public int syncPhoneNumbers(List<String> numbers) throws RemoteException {
		StringBuilder joined = new StringBuilder();
		for (String number : numbers)
			joined.append(joined.length() == 0 ? "" : ":::").append(number);
		Map<String, String> reply = query("class", "roster", "cmd", "sync_phone", "numbers", joined.toString());
		if (!ok(reply))
			throw new RemoteException(reply.get("error"));
		// An empty "users" value means no matches. Splitting it would give one empty entry, so 0
		// is returned first.
		if (reply.get("users").length() == 0)
			return 0;
		String[] users = reply.get("users").split(":::");
		// The -1 limit keeps trailing empty nicknames, so nicknames[i] stays paired with users[i].
		// An empty nickname leaves the stored name as it is.
		String[] nicknames = reply.get("nicknames").split(":::", -1);
		for (int i = 0; i < users.length; i++) {
			ContentValues values = new ContentValues();
			values.put("type", Imps.CONTACT_TYPE_PHONE);
			values.put("phone_number", userOf(users[i]));
			upsertContact(users[i], values);
			setSubscription(users[i], nicknames[i], Imps.SUBSCRIPTION_BOTH, null);
		}
		return users.length;
	}

	/** Sends a message that already has its Messages row; the server's ack marks it delivered. */
	public void sendPacket(String to, String packetId, String body, String mime) throws RemoteException {
		Map<String, String> reply = query("class", "chat", "cmd", "message", "to", to, "packetId", packetId, "body", body,
				"mime", mime == null ? "" : mime);
		if (!ok(reply))
			throw new RemoteException(reply.get("error"));
	}

	class FindFriendManager implements IFindFriendManager {

		@Override
		public String[] setQueryForResult(String[] query) throws RemoteException {
			if (!loggedIn)
				throw new RemoteException("not logged in");
			// The request pairs and the reply array are passed through unchanged, without reading
			// the reply into a map.
			return ChatServer.getInstance().request(phone, query);
		}

		@Override
		public List<Contact> getFindedFriends(String mode, String name, String latitude, String longitude) throws RemoteException {
			Map<String, String> reply = query("class", "find", "cmd", "search", "mode", mode, "name", name, "latitude", latitude,
					"longitude", longitude);
			List<Contact> found = new ArrayList<Contact>();
			// A refused search or an empty result gives an empty list rather than an exception.
			// Not being logged in still throws from query.
			if (!ok(reply) || reply.get("users").length() == 0)
				return found;
			String[] users = reply.get("users").split(":::");
			String[] nicknames = reply.get("nicknames").split(":::", -1);
			for (int i = 0; i < users.length; i++)
				found.add(new Contact(new XmppAddress(users[i]), nicknames[i]));
			return found;
		}
	}
}
