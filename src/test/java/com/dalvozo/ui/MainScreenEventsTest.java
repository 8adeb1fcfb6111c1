/*
 * Drives the main tab screen through the test chat server and checks how it reacts to events
 * pushed to it. Incoming messages and friend requests should raise tab badges and a launcher badge
 * broadcast. Room and student-group invitations should open confirm dialogs whose answers reach
 * the server. Server settings should switch on the event entry or offer an update, and a deleted
 * account or a login elsewhere should reset the app. Every test starts from setUp, which registers
 * the user, launches the activity and adds one peer whose server events collect in peerEvents.
 * Because the screen updates later, checks poll with World.waitFor.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ChatServer;

/** The main screen's reactions to what the servers and the system tell it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenEventsTest {

	/**
	 * Kept so that tests can run the activity through pause, stop and destroy, which is when the
	 * reset and unsubscribe checks take effect.
	 */
	private ActivityController<MainTabNavigationActivity> controller;
	private MainTabNavigationActivity main;
	/**
	 * A second account that sends messages, requests and invitations to the user through asPeer.
	 * The server events it receives are appended to peerEvents.
	 */
	private ChatServer.Account peer;
	private final List<String[]> peerEvents = new ArrayList<String[]>();

	@Before
	public void setUp() throws Exception {
		World.start();
		Intent next = World.register("99112233", "Ada");
		// The activity is launched with the intent that registration returns, so it opens the way
		// it would right after sign-up.
		controller = Robolectric.buildActivity(MainTabNavigationActivity.class, next).setup();
		main = controller.get();
		World.layout(main);
		peer = World.peer("97622220002", "Peer", peerEvents);
	}

	@After
	public void tearDown() {
		// ImageLoader is a process-wide singleton. Destroying it after each test keeps one test's
		// instance out of the next test's setUp.
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Queries are flat arrays of alternating keys and values, sent as the peer. The reply has the
	 * same shape and is read through World.stringMap.
	 */
	private String[] asPeer(String... query) {
		return World.chat.request(peer.phone, query);
	}

	/**
	 * Reads a text view from whichever dialog was shown last. It fails with a cast or null error
	 * if that dialog lacks the view.
	 */
	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void badgesCountMessagesAndRequests() throws Exception {
		// One chat message should make the Chat tab (index 1) show a badge reading exactly 1.
		asPeer("class", "chat", "cmd", "message", "to", "97699112233@im.example", "packetId", "p1", "body", "hi");
		final TextView chatBadge = (TextView) ((com.dalvozo.views.PagerSlidingTabStrip) main.findViewById(R.id.tabs))
				.getTab(1).findViewById(R.id.noti_img);
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chatBadge.getVisibility() == View.VISIBLE && "1".equals(chatBadge.getText().toString());
			}
		});
		// A subscription request is counted separately and marks the More tab (index 4), then cell
		// 6 of its grid.
		asPeer("class", "roster", "cmd", "subscribe", "to", "97699112233@im.example", "greeting", "hello");
		final TextView moreDot = (TextView) ((com.dalvozo.views.PagerSlidingTabStrip) main.findViewById(R.id.tabs))
				.getTab(4).findViewById(R.id.noti_img);
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moreDot.getVisibility() == View.VISIBLE;
			}
		});
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
		World.layout(main);
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, World.row(grid, 6).findViewById(R.id.noti_img).getVisibility());
		Intent badge = null;
		// The loop keeps the last matching broadcast, so the check reads the latest count. That is
		// 2 here: one message plus one request. If no such broadcast was sent, badge stays null
		// and the test fails.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				badge = i;
		assertEquals(2, badge.getIntExtra("badge_count", -1));
	}

	@Test
	public void groupInvitationIsAcceptedOrDeclined() throws Exception {
		String room = "friends@" + ChatServer.ROOM_DOMAIN;
		// Accepting with OK should add the room to the user's contacts and leave "joined" as the
		// peer's latest event. Declining a second room with Cancel should leave no invitation
		// rows.
		asPeer("class", "room", "cmd", "create_room", "room", room, "name", "Friends");
		asPeer("class", "room", "cmd", "invite", "room", room, "to", "97699112233@im.example", "reason", "join");
		waitForConfirmDialog();
		assertEquals(main.getString(R.string.group_chat_invite_notify_text, "Peer"), dialogText(R.id.msgcontent));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Cursor c = main.getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "_id" }, "username=?",
				new String[] { room }, null);
		assertTrue(c.moveToFirst());
		c.close();
		assertEquals("joined", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("event"));

		String other = "others@" + ChatServer.ROOM_DOMAIN;
		asPeer("class", "room", "cmd", "create_room", "room", other, "name", "Others");
		asPeer("class", "room", "cmd", "invite", "room", other, "to", "97699112233@im.example", "reason", "join");
		waitForConfirmDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		c = main.getContentResolver().query(Imps.Invitation.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	/**
	 * Only a dialog other than the one already latest when this is called counts, and it must have
	 * a profile image view. Without that rule, the second invitation's wait would be satisfied by
	 * the first invitation's dialog.
	 */
	private static void waitForConfirmDialog() throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d != before && d.findViewById(R.id.profileImg) != null;
			}
		});
	}

	/** The group's admin invites the user; the user answers OK to the dialog, and the answer is shown. */
	private void invite(ChatServer.Account admin, String groupId, boolean asksServer) throws Exception {
		// The invite is sent from the admin's account, not the peer's, and names the group and the
		// user.
		World.chat.request(admin.phone, new String[] { "class", "event", "cmd", "s_event_invite", "groupid", groupId, "to", "97699112233" });
		World.layout(main);
		final Dialog asked = ShadowDialog.getLatestDialog();
		assertTrue(asked.isShowing());
		assertEquals(main.getString(R.string.title_confirm_register_studnetgroup, "Group " + groupId), dialogText(R.id.msgtitle));
		asked.findViewById(R.id.btn_ok).performClick();
		// A student's join goes to the server in the background, under the progress dialog.
		assertEquals(asksServer, ShadowDialog.getLatestDialog() instanceof com.dalvozo.dialog.MainProgress
				&& ShadowDialog.getLatestDialog().isShowing());
		// The answer is a dialog with a message text other than the question dialog. Callers read
		// its message with dialogText.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog().findViewById(R.id.msgcontent) instanceof TextView
						&& ShadowDialog.getLatestDialog() != asked;
			}
		});
	}

	/** A student who joins the group. */
	private ChatServer.Account student(String phone, String groupId, List<String[]> events) {
		// The account is marked as a student on the server before it joins, so the server accepts
		// the membership.
		ChatServer.Account account = World.peer(phone, phone, events);
		World.chat.addStudent(phone);
		World.chat.request(phone, new String[] { "class", "event", "cmd", "s_event_insertmembers", "groupid", groupId });
		return account;
	}

	@Test
	public void studentGroupAdminsInviteAndTheUserJoinsOrIsToldWhyNot() throws Exception {
		// g2 is created with 1 where g1 has 5, and g2 is the group the user is later told is full.
		World.chat.addEventGroup("g1", "Group g1", 5);
		World.chat.addEventGroup("g2", "Group g2", 1);
		World.chat.addStudent(peer.phone);
		asPeer("class", "event", "cmd", "s_event_insertmembers", "groupid", "g1");
		// The user is not yet a student, so no progress dialog is expected and the answer is the
		// not-a-student error.
		invite(peer, "g1", false);
		assertEquals(main.getString(R.string.msg_error_is_not_student), dialogText(R.id.msgcontent));
		World.chat.addStudent("97699112233");
		// The back key closes an invitation; the next one is still shown.
		asPeer("class", "event", "cmd", "s_event_invite", "groupid", "g1", "to", "97699112233");
		World.layout(main);
		ShadowDialog.getLatestDialog().onBackPressed();
		// A new student joins g2 and invites the user. After it joins, g2 holds its one member, so
		// the user's join is refused as full.
		invite(student("97633330003", "g2", new ArrayList<String[]>()), "g2", true);
		assertEquals(main.getString(R.string.str_group_was_fulled), dialogText(R.id.msgcontent));
		// Joining g1 succeeds, and the server's own group query then reports g1 for the user.
		invite(peer, "g1", true);
		assertEquals(main.getString(R.string.accept_invitation), dialogText(R.id.msgcontent));
		assertEquals("g1", World.stringMap(World.chat.request("97699112233",
				new String[] { "class", "event", "cmd", "s_event_mygroup" })).get("groupid"));
	}

	@Test
	public void aNewMemberOfTheUsersStudentGroupIsInvitedIntoItsChat() throws Exception {
		World.chat.addEventGroup("g1", "One", 5);
		World.chat.addStudent("97699112233");
		World.chat.request("97699112233", new String[] { "class", "event", "cmd", "s_event_insertmembers", "groupid", "g1" });
		// The room the app is expected to open for group g1. The user joins it before the home
		// activity starts, so the activity can see the user in the room.
		String room = "student_group(one-g1)@" + ChatServer.ROOM_DOMAIN;
		ImApp.getInstance().getConnection(1).getChatSessionManager().joinMultiUserChatSession("Ada", room);
		Robolectric.buildActivity(com.dalvozo.ui.event.StudentEventHomeActivity.class).setup();
		final List<String[]> newcomer = new ArrayList<String[]>();
		student("97644440004", "g1", newcomer);
		// Passes once the newcomer's latest server event names that room, which means the app
		// invited the newcomer into the group chat.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !newcomer.isEmpty() && room.equals(World.stringMap(newcomer.get(newcomer.size() - 1)).get("room"));
			}
		});
	}

	@Test
	public void anEventQuestionMarksTheEventEntry() throws Exception {
		World.chat.setAppSetting("useEvent", "true");
		// The connection is restarted so that the new setting is read when it connects.
		ImApp.getInstance().stopService();
		ImApp.getInstance().createConnection(1, 1);
		World.chat.publishEventQuestion();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
		World.layout(main);
		// With the event entry on, cell 8 of the More grid is the event entry, and a published
		// question marks it.
		assertEquals(View.VISIBLE, World.row((GridView) main.findViewById(R.id.gridView), 8).findViewById(R.id.noti_img).getVisibility());
	}

	@Test
	public void aNewerVersionOffersTheUpdate() throws Exception {
		World.chat.setAppSetting("versionName", "2.0");
		World.chat.setAppSetting("versionCode", "2");
		World.chat.setAppSetting("appPolicy", "update");
		World.chat.setAppSetting("apkUrl", "http://127.0.0.1:1/app.apk");
		ImApp app = ImApp.getInstance();
		// The setting is read on reconnect, and the update dialog is then shown on the main
		// screen.
		app.stopService();
		app.createConnection(1, 1);
		World.layout(main);
		assertEquals(main.getString(R.string.update_title), dialogText(R.id.summary));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Intent update = shadowOf(main).getNextStartedActivity();
		assertEquals(VersionUpdateActivity.class.getName(), update.getComponent().getClassName());
		// The apk address set on the server is passed through unchanged to the update screen.
		assertEquals("http://127.0.0.1:1/app.apk", update.getStringExtra("app_url"));
	}

	@Test
	public void anAccountDeletedByTheServerIsResetWhenTheScreenCloses() throws Exception {
		World.chat.deleteAccount("97699112233");
		World.layout(main);
		assertEquals(main.getString(R.string.content_delaccount), dialogText(R.id.msgcontent));
		// The reset happens only when the activity is destroyed. It clears the stored step to 0
		// and schedules an alarm that relaunches LauncherActivity.
		controller.pause().stop().destroy();
		assertEquals(0, mPref.getInt(GlobalConstrants.store_step, 0));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aLoginOnAnotherPhoneResetsThisOne() throws Exception {
		ChatServer.Account me = World.chat.getAccount("97699112233");
		// A second client logs in with the same credentials, which is what ends this screen's
		// session.
		assertTrue(World.chat.login(me.phone, me.password, new ChatServer.Client() {
			public void onEvent(String[] event) {
			}
		}));
		World.layout(main);
		assertEquals(main.getString(R.string.change_account), dialogText(R.id.msgcontent));
		controller.pause().stop().destroy();
		assertEquals(0, mPref.getInt(GlobalConstrants.store_step, 0));
		// The other phone's session goes on.
		assertEquals("", World.stringMap(World.chat.request(me.phone, new String[] { "class", "event", "cmd", "s_event_studentinfo" }))
				.get("error"));
	}

	@Test
	public void aChatNotificationOpensItsRoom() throws Exception {
		asPeer("class", "chat", "cmd", "message", "to", "97699112233@im.example", "packetId", "p1", "body", "hi");
		// The chat's id is taken from the session the message created. The view intent then points
		// at that chat's row.
		long chatId = ImApp.getInstance().getConnection(1).getChatSessionManager().getChatSession(peer.address()).getId();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId)));
		Intent room = shadowOf(main).getNextStartedActivity();
		assertNotNull(room);
		assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(peer.address(), room.getStringExtra("contactName"));
	}
	@Test
	public void theServerSwitchesTheEventEntryOn() throws Exception {
		World.chat.setAppSetting("useEvent", "true");
		ImApp.getInstance().stopService();
		ImApp.getInstance().createConnection(1, 1);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
		World.layout(main);
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// With the event entry on, the grid has 9 cells and the last one, at index 8, is the
		// entry.
		assertEquals(9, grid.getAdapter().getCount());
		World.row(grid, 8).findViewById(R.id.itemLayout).performClick();
		assertEquals(com.dalvozo.ui.event.StudentEventHomeActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The More tab stops hearing the switches when its view goes.
		controller.pause().stop().destroy();
		// The observer map is read by reflection, and the list under key 90004 must be empty after
		// destroy. That shows the More tab unregistered itself.
		assertTrue(((java.util.Map<?, List<?>>) World.field(com.dalvozo.app.NotificationCenter.getInstance(), "observers"))
				.get(90004).isEmpty());
	}
}
