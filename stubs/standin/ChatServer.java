/*
 * Stand-in for the chat server and the network to it: an in-process server that keeps accounts,
 * rosters, friend requests, blocks, rooms, invitations, messages and student-event groups in
 * memory. A client sends a query as the String[] of GlobalFunc.mapToStringArray (keys "class"
 * and "cmd") and gets the reply in the same form; the server pushes events to connected clients
 * the same way, with an "event" key. A test can create a second account and connect as the
 * user's peer, and act as the operator (delete an account, publish an event question). The web
 * stand-in shares its accounts: both are keyed by phone number.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

	public static final String DOMAIN = "im.example";
	public static final String ROOM_DOMAIN = "conference.im.example";

	/** A connected client: the server pushes its events here. */
	public interface Client {
		void onEvent(String[] event);
	}

	public static class Account {
		public final String phone;
		public final String password;
		public String nickname;
		public String userId;
		public String email;
		public byte[] photo;
		/** Roster: peer address to 2 request sent, 3 request received, 4 friends. */
		final Map<String, Integer> roster = new LinkedHashMap<String, Integer>();
		final Map<String, String> greetings = new HashMap<String, String>();
		final Set<String> blocked = new LinkedHashSet<String>();

		Account(String phone, String password, String nickname) {
			this.phone = phone;
			this.password = password;
			this.nickname = nickname;
		}

		public String address() {
			return phone + "@" + DOMAIN;
		}
	}

	static class Room {
		final String name;
		final Set<String> members = new LinkedHashSet<String>();

		Room(String name) {
			this.name = name;
		}
	}

	/** A student-event group: its members, how many it takes, and who is not in its chat yet. */
	static class EventGroup {
		final String name;
		final int capacity;
		final Set<String> members = new LinkedHashSet<String>();
		final Set<String> noChat = new LinkedHashSet<String>();

		EventGroup(String name, int capacity) {
			this.name = name;
			this.capacity = capacity;
		}
	}

	private static ChatServer instance;

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Client> online = new HashMap<String, Client>();
	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private final Map<String, EventGroup> eventGroups = new LinkedHashMap<String, EventGroup>();
	private final Set<String> students = new LinkedHashSet<String>();
	private final Map<String, String> appSettings = new LinkedHashMap<String, String>();
	/** phone/mode to {time, latitude, longitude} of the last Shake or Nearby search. */
	private final Map<String, double[]> seen = new HashMap<String, double[]>();
	private int nextPassword = 1000;
	private File fileStore;

	public static synchronized ChatServer getInstance() {
		if (instance == null)
			instance = new ChatServer();
		return instance;
	}

	/** A fresh, empty server, as a test starts it. */
	public static synchronized ChatServer reset() {
		instance = new ChatServer();
		return instance;
	}

	private ChatServer() {
		appSettings.put("versionName", "1.0");
		appSettings.put("versionCode", "1");
		appSettings.put("apkUrl", "");
		appSettings.put("appPolicy", "");
	}

	// ---- set-up, as an operator (or a test) does it ----

	/** Sets a value that "first_setting" hands to every client (versionCode, appPolicy, last_notices_id...). */
	public synchronized void setAppSetting(String name, String value) {
		appSettings.put(name, value);
	}

	public synchronized void addStudent(String phone) {
		students.add(phone);
	}

	public synchronized void addEventGroup(String groupId, String name, int capacity) {
		eventGroups.put(groupId, new EventGroup(name, capacity));
	}

	/** Whether an account other than the one of phone holds the user ID. */
	public synchronized boolean isUserIdTaken(String userId, String phone) {
		for (Account a : accounts.values())
			if (!a.phone.equals(phone) && userId.equals(a.userId))
				return true;
		return false;
	}

	public synchronized Account getAccount(String phone) {
		return accounts.get(phone);
	}

	/** Deletes an account, as an operator does; its connected client is told first. */
	public synchronized void deleteAccount(String phone) {
		push(phone, "event", "locked", "state", "DELETED");
		remove(accounts.get(phone));
	}

	/** Publishes a question of the student event to every connected client. */
	public synchronized void publishEventQuestion() {
		for (String phone : new ArrayList<String>(online.keySet()))
			push(phone, "event", "event_question");
	}

	// ---- the wire ----

	/** Keeps a copy of a sent file and returns its address (a file: URI) for the peer. */
	public synchronized String upload(File file) throws IOException {
		if (fileStore == null) {
			fileStore = File.createTempFile("chatserver", "files");
			fileStore.delete();
			fileStore.mkdirs();
		}
		File stored = new File(fileStore, System.nanoTime() + "_" + file.getName());
		InputStream in = new FileInputStream(file);
		OutputStream out = new FileOutputStream(stored);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return stored.toURI().toString();
	}

	public synchronized Account createAccount(String phone, String nickname) {
		if (accounts.containsKey(phone))
			return null;
		Account account = new Account(phone, String.valueOf(nextPassword++), nickname);
		accounts.put(phone, account);
		return account;
	}

	/** Logs a client in; false for an unknown account or a wrong password. */
	public synchronized boolean login(String phone, String password, Client client) {
		Account account = accounts.get(phone);
		if (account == null || !account.password.equals(password))
			return false;
		Client earlier = online.put(phone, client);
		// The account logged in on another phone: the earlier session ends.
		if (earlier != null && earlier != client)
			earlier.onEvent(new String[] { "event", "locked", "state", "OTHER_MOBILE_LOGINED" });
		presence(account, "1");
		return true;
	}

	public synchronized void logout(String phone) {
		if (online.remove(phone) != null && accounts.containsKey(phone))
			presence(accounts.get(phone), "0");
	}

	private void presence(Account account, String mode) {
		for (Map.Entry<String, Integer> e : account.roster.entrySet())
			if (e.getValue() == 4)
				push(phoneOf(e.getKey()), "event", "presence", "from", account.address(), "mode", mode);
	}

	private static String phoneOf(String address) {
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	private void push(String phone, String... event) {
		Client client = online.get(phone);
		if (client != null)
			client.onEvent(event);
	}

	private static Map<String, String> map(String[] array) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < array.length; i += 2)
			map.put(array[i], array[i + 1]);
		return map;
	}

	private static String[] reply(String... pairs) {
		return pairs;
	}

	/**
	 * One query of a logged-in client (or, for "create_account", of anyone). The "picaaccount"
	 * commands (restore_contact, delete_account) answer success with no "error" key, as their
	 * callers read it; the others answer "error" "" on success.
	 */
	public synchronized String[] request(String phone, String[] query) {
		Map<String, String> q = map(query);
		String cmd = q.get("cmd");
		if ("create_account".equals(cmd)) {
			Account created = createAccount(q.get("phone"), q.get("nickname"));
			return created == null ? reply("error", "exists")
					: reply("error", "", "phone", created.phone, "password", created.password);
		}
		Account me = accounts.get(phone);
		if (me == null || !online.containsKey(phone) || cmd == null)
			return reply("error", "not logged in");
		if (cmd.equals("first_setting")) {
			List<String> out = new ArrayList<String>();
			out.add("api_key");
			out.add(Integer.toHexString((me.phone + me.password).hashCode()));
			for (Map.Entry<String, String> e : appSettings.entrySet()) {
				out.add(e.getKey());
				out.add(e.getValue());
			}
			return out.toArray(new String[0]);
		}
		if (cmd.equals("update_profile")) {
			if (q.containsKey("nickname"))
				me.nickname = q.get("nickname");
			if (q.containsKey("email"))
				me.email = q.get("email");
			return reply("error", "");
		}
		if (cmd.equals("set_userid")) {
			String id = q.get("userid");
			if (isUserIdTaken(id, phone))
				return reply("error", "exists");
			me.userId = id;
			return reply("error", "");
		}
		if (cmd.equals("delete_account")) {
			remove(me);
			return reply();
		}
		if (cmd.equals("restore_contact")) {
			for (Map.Entry<String, Integer> e : me.roster.entrySet()) {
				Account peer = accounts.get(phoneOf(e.getKey()));
				push(phone, "event", "roster", "from", e.getKey(), "nickname", peer == null ? "" : peer.nickname,
						"subscriptionType", String.valueOf(e.getValue()),
						"greeting", me.greetings.containsKey(e.getKey()) ? me.greetings.get(e.getKey()) : "");
			}
			return reply();
		}
		if (cmd.equals("search"))
			return search(me, q.get("mode"), q.get("name"), q.get("latitude"), q.get("longitude"));
		if (cmd.equals("subscribe") || cmd.equals("approve") || cmd.equals("decline"))
			return subscription(me, cmd, q.get("to"), q.get("greeting"));
		if (cmd.equals("block") || cmd.equals("unblock")) {
			if (cmd.equals("block"))
				me.blocked.add(q.get("to"));
			else
				me.blocked.remove(q.get("to"));
			return reply("error", "");
		}
		if (cmd.equals("message"))
			return message(me, q);
		if (cmd.equals("typing")) {
			push(phoneOf(q.get("to")), "event", "typing", "from", me.address(), "nickname", me.nickname);
			return reply("error", "");
		}
		if (cmd.equals("sync_phone")) {
			List<String> users = new ArrayList<String>();
			List<String> nicknames = new ArrayList<String>();
			for (String number : q.get("numbers").split(":::")) {
				Account a = accounts.get(number);
				if (a != null && a != me) {
					me.roster.put(a.address(), 4);
					users.add(a.address());
					nicknames.add(a.nickname);
				}
			}
			return reply("error", "", "users", join(users), "nicknames", join(nicknames));
		}
		if (cmd.equals("create_room") || cmd.equals("join_room")) {
			String address = q.get("room");
			Room room = rooms.get(address);
			if (room == null) {
				if (cmd.equals("join_room"))
					return reply("error", "no room");
				room = new Room(q.containsKey("name") ? q.get("name") : phoneOf(address));
				rooms.put(address, room);
			}
			enter(room, address, me);
			return reply("error", "", "name", room.name, "members", join(room.members));
		}
		if (cmd.equals("invite")) {
			Room room = rooms.get(q.get("room"));
			if (room == null || !room.members.contains(me.address()))
				return reply("error", "not a member");
			push(phoneOf(q.get("to")), "event", "invitation", "room", q.get("room"), "groupName", room.name,
					"sender", me.address(), "nickname", me.nickname, "note", q.get("reason"));
			return reply("error", "");
		}
		if (cmd.equals("leave_room")) {
			Room room = rooms.get(q.get("room"));
			if (room == null || !room.members.remove(me.address()))
				return reply("error", "not a member");
			for (String member : room.members)
				push(phoneOf(member), "event", "left", "room", q.get("room"), "member", me.address());
			return reply("error", "");
		}
		if (cmd.equals("kick")) {
			Room room = rooms.get(q.get("room"));
			if (room == null || !room.members.contains(me.address()) || !room.members.remove(q.get("member")))
				return reply("error", "not a member");
			push(phoneOf(q.get("member")), "event", "kicked", "room", q.get("room"));
			for (String member : room.members)
				push(phoneOf(member), "event", "left", "room", q.get("room"), "member", q.get("member"));
			return reply("error", "");
		}
		if (cmd.startsWith("s_event_"))
			return studentEvent(me, cmd, q);
		return reply("error", "unknown cmd " + cmd);
	}

	private void remove(Account me) {
		for (Account a : accounts.values()) {
			a.roster.remove(me.address());
			a.blocked.remove(me.address());
		}
		for (Room room : rooms.values())
			room.members.remove(me.address());
		accounts.remove(me.phone);
		online.remove(me.phone);
	}

	private static String join(Iterable<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items)
			sb.append(sb.length() == 0 ? "" : ":::").append(item);
		return sb.toString();
	}

	/**
	 * "Search": accounts whose nickname holds the name or whose user ID is it. "Shake": the others
	 * who shook within the last 10 seconds. "Nearby": the others seen within 10 km in the last hour.
	 */
	private String[] search(Account me, String mode, String name, String latitude, String longitude) {
		long now = System.currentTimeMillis();
		if (("Shake".equals(mode) || "Nearby".equals(mode)))
			seen.put(me.phone + "/" + mode, new double[] { now, latitude == null ? Double.NaN : Double.parseDouble(latitude),
					longitude == null ? Double.NaN : Double.parseDouble(longitude) });
		List<String> users = new ArrayList<String>();
		List<String> nicknames = new ArrayList<String>();
		String term = name == null ? "" : name.toLowerCase();
		for (Account a : accounts.values()) {
			boolean match;
			double[] at = seen.get(a.phone + "/" + mode);
			if ("Shake".equals(mode))
				match = a != me && at != null && now - at[0] <= 10000;
			else if ("Nearby".equals(mode))
				match = a != me && at != null && now - at[0] <= 3600000 && distanceKm(at[1], at[2], latitude, longitude) <= 10;
			else
				match = term.length() > 0 && ((a.nickname != null && a.nickname.toLowerCase().contains(term))
						|| (a.userId != null && a.userId.toLowerCase().equals(term)));
			if (match) {
				users.add(a.address());
				nicknames.add(a.nickname);
			}
		}
		return reply("error", "", "users", join(users), "nicknames", join(nicknames));
	}

	private static double distanceKm(double lat1, double lng1, String lat2, String lng2) {
		if (lat2 == null || lng2 == null || Double.isNaN(lat1))
			return Double.MAX_VALUE;
		double dLat = Math.toRadians(Double.parseDouble(lat2) - lat1), dLng = Math.toRadians(Double.parseDouble(lng2) - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(Double.parseDouble(lat2))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String[] subscription(Account me, String cmd, String to, String greeting) {
		Account peer = accounts.get(phoneOf(to == null ? "" : to));
		if (peer == null)
			return reply("error", "no such user");
		String mine = me.address();
		if (cmd.equals("subscribe")) {
			if (Integer.valueOf(4).equals(me.roster.get(to)))
				return reply("error", "already_friend");
			if (peer.blocked.contains(mine))
				return reply("error", "");
			me.roster.put(to, 2);
			peer.roster.put(mine, 3);
			peer.greetings.put(mine, greeting == null ? "" : greeting);
			push(peer.phone, "event", "subscribe", "from", mine, "nickname", me.nickname, "greeting",
					greeting == null ? "" : greeting);
		} else if (cmd.equals("approve")) {
			if (!Integer.valueOf(3).equals(me.roster.get(to)))
				return subscription(me, "subscribe", to, "");
			me.roster.put(to, 4);
			peer.roster.put(mine, 4);
			push(peer.phone, "event", "subscribed", "from", mine, "nickname", me.nickname);
		} else {
			me.roster.remove(to);
			peer.roster.remove(mine);
			push(peer.phone, "event", "unsubscribed", "from", mine);
		}
		Integer state = me.roster.get(to);
		return reply("error", "", "nickname", peer.nickname, "subscriptionType", String.valueOf(state == null ? 0 : state));
	}

	private String[] message(Account me, Map<String, String> q) {
		String to = q.get("to");
		String packetId = q.get("packetId");
		String[] message = { "event", "message", "from", me.address(), "nickname", me.nickname, "packetId", packetId,
				"body", q.get("body"), "mime", q.containsKey("mime") ? q.get("mime") : "" };
		Room room = rooms.get(to);
		if (room != null) {
			if (!room.members.contains(me.address()))
				return reply("error", "not a member");
			for (String member : room.members)
				if (!member.equals(me.address()))
					push(phoneOf(member), withRoom(message, to));
		} else {
			Account peer = accounts.get(phoneOf(to));
			if (peer == null)
				return reply("error", "no such user");
			if (!peer.blocked.contains(me.address()))
				push(peer.phone, message);
		}
		push(me.phone, "event", "ack", "packetId", packetId);
		return reply("error", "");
	}

	private static String[] withRoom(String[] event, String room) {
		String[] out = new String[event.length + 2];
		System.arraycopy(event, 0, out, 0, event.length);
		out[event.length] = "room";
		out[event.length + 1] = room;
		return out;
	}

	private void enter(Room room, String address, Account me) {
		if (room.members.add(me.address()))
			for (String member : room.members)
				if (!member.equals(me.address()))
					push(phoneOf(member), "event", "joined", "room", address, "member", me.address(), "nickname",
							me.nickname);
	}

	private String[] studentEvent(Account me, String cmd, Map<String, String> q) {
		EventGroup group = eventGroups.get(q.get("groupid"));
		if (cmd.equals("s_event_studentinfo"))
			return reply("error", "", "isStudent", String.valueOf(students.contains(me.phone)));
		if (cmd.equals("s_event_mygroup")) {
			for (Map.Entry<String, EventGroup> e : eventGroups.entrySet())
				if (e.getValue().members.contains(me.phone))
					return reply("error", "", "groupid", e.getKey(), "groupname", e.getValue().name);
			return reply("error", "", "groupid", "", "groupname", "");
		}
		if (group == null)
			return reply("error", "no group");
		if (cmd.equals("s_event_insertmembers")) {
			if (!students.contains(me.phone))
				return reply("error", "not student");
			for (EventGroup other : eventGroups.values())
				if (other.members.contains(me.phone))
					return reply("error", other == group ? "already" : "another group");
			if (group.members.size() >= group.capacity)
				return reply("error", "fulled");
			group.members.add(me.phone);
			group.noChat.add(me.phone);
			for (String member : group.members)
				if (!member.equals(me.phone))
					push(member, "event", "studentevent_insert", "username", me.phone);
			return reply("error", "");
		}
		if (cmd.equals("s_event_invite")) {
			if (!group.members.contains(me.phone))
				return reply("error", "not a member");
			push(q.get("to"), "event", "studentevent_invite", "groupid", q.get("groupid"), "groupname", group.name,
					"adminname", me.phone);
			return reply("error", "");
		}
		if (cmd.equals("s_event_getnochatlist"))
			return reply("error", "", "nochatlist", join(group.noChat));
		if (cmd.equals("s_event_deletenochateventmember")) {
			group.noChat.remove(phoneOf(q.get("username")));
			return reply("error", "");
		}
		return reply("error", "unknown cmd " + cmd);
	}
}
