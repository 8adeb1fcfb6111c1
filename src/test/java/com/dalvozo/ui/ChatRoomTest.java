/*
 * Drives ChatRoomActivity under Robolectric in a world where a second account, the peer, sends
 * commands and records what it receives. setUp starts the world, signs this account in through the
 * main tab screen and creates the peer before any room opens. Each test first builds the server
 * state it needs (messages, group rooms) with asPeer or room, and only then opens a room, so the
 * room loads that state. Results are checked on two sides: the rows the history list draws, read
 * through history, body and sender after a layout pass, and the last entry of peerEvents, which
 * shows what reached the peer. Helpers poll with World.waitFor because the list and image loading
 * redraw asynchronously.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IImConnection;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	/**
	 * Address of the account setUp registers. Messages the peer sends with this as "to" land in
	 * the open one-to-one room, so it must stay in step with the number passed to World.register.
	 */
	static final String ME = "97699112233@im.example";
	private ChatServer.Account peer;
	/**
	 * Each event the peer account receives is appended here, newest last, so tests read
	 * peerEvents.get(size - 1) right after an action to see what was sent.
	 */
	private final List<String[]> peerEvents = new ArrayList<String[]>();
	/**
	 * Connection for provider 1, the same provider the room intents name with providerId; open and
	 * room go through it to find or join chat sessions.
	 */
	private IImConnection conn;
	/**
	 * Controller of the room opened last. It is kept so a test can drive that room's pause, stop
	 * and destroy, and each call to open overwrites it.
	 */
	private ActivityController<ChatRoomActivity> opened;

	@Before
	public void setUp() throws Exception {
		World.start();
		// The main tab activity is set up with the intent World.register returns, so the account
		// exists before the peer is created and connection 1 is read.
		Robolectric.buildActivity(MainTabNavigationActivity.class, World.register("99112233", "Ada")).setup();
		peer = World.peer("97622220002", "Peer", peerEvents);
		conn = ImApp.getInstance().getConnection(1);
	}

	@After
	public void tearDown() {
		// ImageLoader is a process-wide singleton, so it is destroyed after each test; the next
		// test's application can then initialise it again.
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Sends one command as the peer. The query alternates keys and values (class, chat, cmd,
	 * message, to, ...), and the method returns whatever World.chat.request answers.
	 */
	private String[] asPeer(String... query) {
		return World.chat.request(peer.phone, query);
	}

	/** Opens the room of address as the chat list opens it. */
	private ChatRoomActivity open(String address, String nickname) throws Exception {
		long chatId = conn.getChatSessionManager().getChatSession(address).getId();
		Intent i = new Intent().putExtra("chatContactId", chatId).putExtra("contactName", address).putExtra("nickname", nickname)
				.putExtra("providerId", 1L);
		opened = Robolectric.buildActivity(ChatRoomActivity.class, i).setup();
		World.layout(opened.get());
		return opened.get();
	}

	private static ListView history(ChatRoomActivity room) {
		// Layout runs again on every lookup because the list only creates row views during layout,
		// which makes this safe to call repeatedly inside a poll.
		World.layout(room);
		return (ListView) room.findViewById(R.id.historyList);
	}

	private static String body(ChatRoomActivity room, int position) {
		// Reads the body text of the row view World.row returns for position; sender does the same
		// with txtSender.
		return ((TextView) World.row(history(room), position).findViewById(R.id.txtBody)).getText().toString();
	}

	private static String sender(ChatRoomActivity room, int position) {
		return ((TextView) World.row(history(room), position).findViewById(R.id.txtSender)).getText().toString();
	}

	/** Waits until the row at position shows the text (the list redraws after each change). */
	private static void assertBody(String expected, final ChatRoomActivity room, final int position) throws Exception {
		final String text = expected;
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The count check comes first so that body never asks for a row that does not
				// exist yet. For example, position 1 with only one message keeps the poll false
				// instead of failing.
				return history(room).getAdapter().getCount() > position && text.equals(body(room, position));
			}
		});
	}

	@Test
	public void oneToOneAndGroupRoomsShowHistoryAndInviteOnlyInGroups() throws Exception {
		// The message is sent before the room opens, so the single row must come from stored
		// history rather than a live update.
		asPeer("class", "chat", "cmd", "message", "to", ME, "packetId", "p1", "body", "hello");
		ChatRoomActivity room = open(peer.address(), "Peer");
		assertEquals(1, history(room).getAdapter().getCount());
		assertBody("hello", room, 0);
		assertEquals("Peer", sender(room, 0));
		// The invite control stays disabled in a one-to-one room; the group room below expects it
		// enabled.
		assertFalse(room.findViewById(R.id.layout_invite).isEnabled());

		// room joins this account to a new group room. The peer then posts to that room's address,
		// and the row still names Peer as the sender.
		String group = room("gteam");
		asPeer("class", "chat", "cmd", "message", "to", group, "packetId", "g1", "body", "hi all");
		ChatRoomActivity groupRoom = open(group, "gteam@conference.im.example");
		assertTrue(groupRoom.findViewById(R.id.layout_invite).isEnabled());
		assertBody("hi all", groupRoom, 0);
		assertEquals("Peer", sender(groupRoom, 0));
	}
	@Test
	public void textIsSentAckedReceivedAndAnswered() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		((EditText) room.findViewById(R.id.composeText)).setText("hi there");
		// Clicking send delivers the typed text. Row 0's status must end with the message_sent
		// label, and the peer's last event must carry the same body.
		room.findViewById(R.id.btnSend).performClick();
		assertBody("hi there", room, 0);
		assertTrue(((TextView) World.row(history(room), 0).findViewById(R.id.txtStatus)).getText().toString()
				.endsWith(room.getString(R.string.message_sent)));
		Map<String, String> got = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("hi there", got.get("body"));
		// The reply arrives while the room is open, so it is appended as row 1 after the sent
		// message.
		asPeer("class", "chat", "cmd", "message", "to", ME, "packetId", "r1", "body", "hello back");
		assertBody("hello back", room, 1);
	}

	/** The colour of the picture that the view shows (each sticker pack has its own), 0 for none. */
	private static int colour(android.widget.ImageView view) {
		// Samples the bitmap's centre pixel. A null view (cell not created yet) or a drawable that
		// is not a BitmapDrawable gives 0; its alpha of 0 fails the alpha check in assertShows, so
		// the poll keeps waiting instead of failing.
		android.graphics.drawable.Drawable d = view == null ? null : view.getDrawable();
		if (!(d instanceof android.graphics.drawable.BitmapDrawable))
			return 0;
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Waits until the view that find gives shows a picture near the colour (stickers may be decoded as RGB 565). */
	private static void assertShows(final int expected, final ChatRoomActivity room,
			final java.util.concurrent.Callable<View> find) throws Exception {
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Layout runs inside the poll because grid cells and history rows only appear
				// after a layout pass, and find is called again on every attempt.
				World.layout(room);
				int got = colour((android.widget.ImageView) find.call());
				// Shifts 0, 8, 16 and 24 compare the blue, green, red and alpha bytes separately,
				// and each may differ by at most 8. For example, an expected byte of 0x43 read
				// back as 0x40 passes, but 0x30 fails.
				for (int shift = 0; shift < 32; shift += 8)
					if (Math.abs((got >>> shift & 0xFF) - (expected >>> shift & 0xFF)) > 8)
						return false;
				return true;
			}
		});
	}

	/** The cell of the sticker grid's first page (null while the grid has none). */
	private static java.util.concurrent.Callable<View> cell(final ChatRoomActivity room, final int position) {
		// Returns a lookup rather than a view, so each poll re-reads child 0 of the pager and sees
		// the grid's current contents after a tab switch.
		return new java.util.concurrent.Callable<View>() {
			public View call() {
				android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) room.findViewById(R.id.emojiPager);
				android.widget.GridView grid = (android.widget.GridView) pager.getChildAt(0);
				return grid == null ? null : grid.getChildAt(position);
			}
		};
	}

	@Test
	public void stickerIsPickedSentAndShown() throws Exception {
		// The sticker rows are awaited before the room opens; the panel is expected to show
		// exactly four tabs, one per pack colour below.
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				android.database.Cursor c = ImApp.getInstance().getContentResolver().query(
						com.dalvozo.app.im.provider.Imps.Stickers.CONTENT_URI, null, null, null, null);
				int n = c.getCount();
				c.close();
				return n == 4;
			}
		});
		final ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnSticker).performClick();
		final android.widget.GridView tabs = (android.widget.GridView) room.findViewById(R.id.emojiTabs);
		assertEquals(4, tabs.getAdapter().getCount());
		// The first pack (pica, green) fills the grid, and each tab shows its pack's icon.
		assertShows(0xFF43A047, room, cell(room, 0));
		// Expected colour of each pack in tab order: tab i's icon must show packs[i].
		final int[] packs = { 0xFF43A047, 0xFFEC407A, 0xFFFF7043, 0xFF8D6E63 };
		for (int i = 0; i < packs.length; i++) {
			final int tab = i;
			assertShows(packs[i], room, new java.util.concurrent.Callable<View>() {
				public View call() {
					return tabs.getChildAt(tab).findViewById(R.id.tab_image);
				}
			});
		}
		// A real touch down and up goes to the tab grid, so the grid's own touch handling selects
		// tab 2. Afterwards that tab's background must be the selected colour, and the sticker
		// grid must show pack 2's colour.
		tap(tabs, tabs.getChildAt(2));
		World.layout(room);
		assertEquals(room.getResources().getColor(R.color.chat_bottom_panel_btn_color_sel),
				((android.graphics.drawable.ColorDrawable) tabs.getChildAt(2).getBackground()).getColor());
		assertShows(0xFFFF7043, room, cell(room, 2));
		// The grid is reached through a cell's parent, so the click goes to the grid now showing
		// pack 2. Clicking item 2 opens a preview popup, whose image must show the same colour.
		android.widget.GridView grid = (android.widget.GridView) cell(room, 2).call().getParent();
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		final android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertShows(0xFFFF7043, room, new java.util.concurrent.Callable<View>() {
			public View call() {
				return popup.getContentView().findViewById(R.id.imgView);
			}
		});
		// Clicking the popup's content sends the sticker. The body is the sticker code in
		// parentheses, and history row 0 then draws the sticker image.
		popup.getContentView().performClick();
		assertEquals("(sti_nadam_3)", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("body"));
		assertShows(0xFFFF7043, room, new java.util.concurrent.Callable<View>() {
			public View call() {
				return history(room).getChildAt(0).findViewById(R.id.imgContent);
			}
		});
	}

	/** A finger down and up on the middle of the child, as the touch screen delivers it. */
	private static void tap(View parent, View child) {
		// Coordinates are the child's centre in the parent's space. For example, a child at left
		// 100 with width 50 is hit at x 125. Down at time 0 and up at 10 ms is a short press, so
		// it registers as a tap, not a long press.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void voiceIsRecordedWhileHeldAndSentAsVoice() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		View voice = room.findViewById(R.id.btnVoiceMsg);
		com.dalvozo.views.ChatView chat = (com.dalvozo.views.ChatView) room.findViewById(R.id.chatView);
		int sent = peerEvents.size();
		// A quick tap on the voice button must send nothing, so peerEvents keeps its size.
		tap(voice, voice);
		World.layout(room);
		assertEquals(sent, peerEvents.size());
		// Holding down starts recording. The test then writes a minimal AMR header into the file
		// held in the recorder's file field, read by reflection through World.field, so the
		// release has a non-empty recording to send.
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		java.io.FileOutputStream speech = new java.io.FileOutputStream((java.io.File) World.field(chat.recorder, "file"));
		speech.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0, 0 });
		speech.close();
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		World.layout(room);
		assertEquals("audio/*", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("mime"));
		assertBody(room.getString(R.string.message_voice), room, 0);
	}

	private static java.io.File file(String name, long size) throws Exception {
		// Creates the file in the cache directory. A .png gets a real 40x30 PNG so image decoding
		// works, and size is ignored. Any other name gets a file sized by setLength, for example
		// 101 MiB for huge.mp4, without writing that data.
		java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		if (name.endsWith(".png")) {
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
			java.io.FileOutputStream out = new java.io.FileOutputStream(f);
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} else {
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw");
			raf.setLength(size);
			raf.close();
		}
		return f;
	}

	@Test
	public void photosAndVideosAreUploadedAndTooLargeFilesRefused() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnChoosePhoto).performClick();
		assertEquals(PhotoPickerActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(android.net.Uri.fromFile(file("photo.png", 0)).toString());
		com.dalvozo.app.NotificationCenter.getInstance().postNotificationName(50009, picked);
		World.layout(room);
		Map<String, String> got = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("image/*", got.get("mime"));
		assertBody(room.getString(R.string.message_photo), room, 0);
		// Once the photo is sent, row 0's status no longer contains the uploading label.
		assertFalse(((TextView) World.row(history(room), 0).findViewById(R.id.txtStatus)).getText().toString()
				.contains(room.getString(R.string.message_uploading)));

		com.dalvozo.app.NotificationCenter.getInstance().postNotificationName(50011,
				android.net.Uri.fromFile(file("clip.mp4", 1000)).toString());
		World.layout(room);
		assertEquals("video/*", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("mime"));

		int sent = peerEvents.size();
		// handleUpload is called directly with 101 * 1024 * 1024 = 105,906,176 bytes. The room
		// must show the too-large message in a dialog and send nothing, so peerEvents keeps its
		// size.
		room.handleUpload(android.net.Uri.fromFile(file("huge.mp4", 101L * 1024 * 1024)), 3, "video/*", false);
		World.layout(room);
		assertEquals(room.getString(R.string.error_file_size_too_large), ((TextView) org.robolectric.shadows.ShadowDialog
				.getLatestDialog().findViewById(R.id.msgcontent)).getText().toString());
		assertEquals(sent, peerEvents.size());
	}

	/** The device's media store, as far as a camera intent needs it: it takes in the file the camera is to write. */
	public static class MediaStoreHost extends World.HostProvider {
		static String scanned;

		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			scanned = path;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	@Test
	public void cameraPhotoIsConfirmedAndSent() throws Exception {
		// The provider is registered before the camera button is clicked, because the test reads
		// MediaStoreHost.scanned right after that click.
		Robolectric.setupContentProvider(MediaStoreHost.class, android.provider.MediaStore.AUTHORITY);
		ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnChooseCamera).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(room).getNextStartedActivityForResult();
		// The camera app writes the photo to the file the app named.
		java.io.FileOutputStream shot = new java.io.FileOutputStream(MediaStoreHost.scanned);
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, shot);
		shot.close();
		// RESULT_OK for the camera request makes the room start PhotoEditActivity. That started
		// intent is built into a real activity, and its action button confirms the photo, after
		// which row 0 shows the photo label.
		shadowOf(room).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent());
		PhotoEditActivity confirm = Robolectric.buildActivity(PhotoEditActivity.class, shadowOf(room).getNextStartedActivity())
				.setup().get();
		confirm.findViewById(R.id.btnAction).performClick();
		assertBody(room.getString(R.string.message_photo), room, 0);
		assertEquals("image/*", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("mime"));
	}

	@Test
	public void locationIsPickedAndSentOnlyWhenLoggedIn() throws Exception {
		android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		// GPS is enabled and given a last known fix at 47.9, 106.9 before the room opens, so the
		// map screen has a position to send.
		here.setLatitude(47.9);
		here.setLongitude(106.9);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnSendLocation).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
		// MapActivity is built from the intent the room started for result. Its send button sets
		// the result intent, which is handed back to the room as RESULT_OK.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, pick.intent).setup().get();
		map.findViewById(R.id.btnSendPlace).performClick();
		shadowOf(room).receiveResult(pick.intent, android.app.Activity.RESULT_OK, shadowOf(map).getResultIntent());
		World.layout(room);
		// The sent body starts with the coordinates as location(lat,lng:, and row 0 shows the
		// latitude.
		assertTrue(World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("body").startsWith("location(47.9,106.9:"));
		assertTrue(body(room, 0).contains("47.9"));

		// With the service stopped, the location button must only show the network error toast.
		ImApp.getInstance().stopService();
		room.findViewById(R.id.btnSendLocation).performClick();
		assertEquals(room.getString(R.string.network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
	private static android.app.Dialog confirm() {
		// The latest dialog Robolectric recorded, which is the confirmation the last click opened;
		// tests press its ok button to continue.
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	private String room(String name) throws Exception {
		// The peer creates the room at name plus the room domain, and this account then joins it,
		// so the room has the two members the drawer test counts. Returns the room address.
		String address = name + "@" + ChatServer.ROOM_DOMAIN;
		asPeer("class", "room", "cmd", "create_room", "room", address, "name", name);
		conn.getChatSessionManager().joinMultiUserChatSession("Ada", address);
		return address;
	}

	@Test
	public void memberDrawerBlocksInvitesClearsMutesAndLeaves() throws Exception {
		String group = room("gteam");
		ChatRoomActivity room = open(group, "gteam@conference.im.example");
		ListView members = (ListView) room.findViewById(R.id.listview_chat_member);
		// Waits for both members to be listed; row 0 is this account, labelled with the me string.
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return members.getAdapter().getCount() == 2;
			}
		});
		World.layout(room);
		assertEquals(room.getString(R.string.me), ((TextView) World.row(members, 0).findViewById(R.id.memberNickName)).getText().toString());

		// Edit mode shows per-member controls. Selecting row 1 (the peer), pressing block and then
		// ok must mark the peer blocked in the contact list.
		room.findViewById(R.id.edit_btn).performClick();
		World.layout(room);
		View member = World.row(members, 1);
		member.findViewById(R.id.select_btn).performClick();
		member.findViewById(R.id.block_btn).performClick();
		confirm().findViewById(R.id.btn_ok).performClick();
		assertTrue(conn.getContactListManager().isBlocked(peer.address()));

		// A third account gets its own event list. Returning it in the result.content array of the
		// friend picker result must send it an invitation event.
		List<String[]> thirdEvents = new ArrayList<String[]>();
		ChatServer.Account third = World.peer("97633330003", "Third", thirdEvents);
		room.findViewById(R.id.layout_invite).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(ChooseFriendsActivity.CALL_FROM_GROUP_CHAT_INVITE, pick.intent.getStringExtra("call_from"));
		shadowOf(room).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent()
				.putExtra("result.content", new String[] { third.address() }).putExtra("call_from", ChooseFriendsActivity.CALL_FROM_GROUP_CHAT_INVITE));
		assertEquals("invitation", World.stringMap(thirdEvents.get(thirdEvents.size() - 1)).get("event"));

		// A message is posted first so clearing has something to remove; after ok, the history
		// adapter must be empty.
		asPeer("class", "chat", "cmd", "message", "to", group, "packetId", "g1", "body", "before");
		room.findViewById(R.id.clear_histroy_btn).performClick();
		confirm().findViewById(R.id.btn_ok).performClick();
		assertEquals(0, history(room).getAdapter().getCount());

		long chatId = room.getChatId();
		// Each tap on the alarm icon toggles the chat row's notification column, first to 1 and
		// then back to 0.
		room.findViewById(R.id.alarm_icon).performClick();
		assertEquals(1, notification(chatId));
		room.findViewById(R.id.alarm_icon).performClick();
		assertEquals(0, notification(chatId));

		// Footer plus ok leaves the room; the peer, still a member, receives a left event.
		room.findViewById(R.id.footer).performClick();
		confirm().findViewById(R.id.btn_ok).performClick();
		World.layout(room);
		assertEquals("left", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("event"));

		// A room named in this student_group form cannot be left. After one message is sent and
		// leaving is confirmed, the leave-refused toast appears and the room's message table still
		// holds that single row.
		String student = room("student_group(one-g1)");
		ChatRoomActivity studentRoom = open(student, student);
		((EditText) studentRoom.findViewById(R.id.composeText)).setText("kept");
		studentRoom.findViewById(R.id.btnSend).performClick();
		studentRoom.findViewById(R.id.footer).performClick();
		confirm().findViewById(R.id.btn_ok).performClick();
		assertEquals(room.getString(R.string.msg_leave_se_groupchatroom), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The room that can't be left keeps its history.
		android.database.Cursor kept = ImApp.getInstance().getContentResolver().query(android.content.ContentUris.withAppendedId(
				com.dalvozo.app.im.provider.Imps.Messages.CONTENT_URI, studentRoom.getChatId()), null, null, null, null);
		assertEquals(1, kept.getCount());
		kept.close();
	}

	private static int notification(long chatId) {
		// Reads the notification column of the chats row for chatId. The cursor is read right
		// after moveToFirst, so that row must exist.
		android.database.Cursor c = ImApp.getInstance().getContentResolver().query(android.content.ContentUris.withAppendedId(
				com.dalvozo.app.im.provider.Imps.Chats.CONTENT_URI, chatId), new String[] { "notification" }, null, null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void strangerBarAddsBlocksAndUnblocks() throws Exception {
		// A message from a peer who is not yet a friend shows the top bar. Block swaps the block
		// button for unblock, unblock swaps them back, and add friend sends the peer a subscribe
		// event.
		asPeer("class", "chat", "cmd", "message", "to", ME, "packetId", "p1", "body", "hello");
		ChatRoomActivity room = open(peer.address(), "Peer");
		assertEquals(View.VISIBLE, room.findViewById(R.id.layoutTop).getVisibility());
		room.findViewById(R.id.btnBlockFriend).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.btnUnblockFriend).getVisibility());
		assertEquals(View.GONE, room.findViewById(R.id.btnBlockFriend).getVisibility());
		room.findViewById(R.id.btnUnblockFriend).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.btnBlockFriend).getVisibility());
		room.findViewById(R.id.btnAddFriend).performClick();
		assertEquals("subscribe", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("event"));
	}

	@Test
	public void oneToOneMenuTextsCallsBackAndCalls() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		// The SMS item starts SMSActivity and stores the peer's phone under save_phone_number_temp
		// in the default preferences.
		World.clickMenuItem(room, R.id.action_menu_sms);
		assertEquals(SMSActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		assertEquals(peer.phone, android.preference.PreferenceManager.getDefaultSharedPreferences(room).getString("save_phone_number_temp", null));

		// The account is given a balance of 5000 cents before the callback item is used, and the
		// in-progress toast is polled for rather than read once.
		World.web.getAccount("97699112233").balanceCents = 5000;
		World.clickMenuItem(room, R.id.action_menu_callback);
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return room.getString(R.string.msg_callback_in_progress).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
		// The voip item places call 0, whose remote URI carries the peer's phone; the video item
		// places call 1 with video started.
		World.clickMenuItem(room, R.id.action_menu_voipcall);
		assertEquals("<sip:" + peer.phone + "@203.0.113.10>", AmsipService.getService().getCalls().get(0).mRemoteUri);
		World.clickMenuItem(room, R.id.action_menu_videocall);
		assertTrue(AmsipService.getService().getCalls().get(1).mVideoStarted);

		// A second account with a seven-digit number gets its own room, where the free call item
		// must show the wrong number toast.
		World.peer("1234567", "Short", new ArrayList<String[]>());
		ChatRoomActivity shortRoom = open("1234567@im.example", "Short");
		World.clickMenuItem(shortRoom, R.id.action_menu_freecall);
		assertEquals(room.getString(R.string.msg_wrong_phonenumber), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	private void longPress(ChatRoomActivity room, int position, int action) {
		// The new menu is compared by identity with the dialog from before the long press, so a
		// stale dialog cannot pass. In the long-press test, action 0 copies, 1 deletes, 2 quotes
		// and 3 edits.
		android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		World.row(history(room), position).performLongClick();
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu != before);
		shadowOf(menu).clickOnItem(action);
		World.layout(room);
	}

	@Test
	public void longPressCopiesDeletesQuotesAndEdits() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		((EditText) room.findViewById(R.id.composeText)).setText("first");
		room.findViewById(R.id.btnSend).performClick();
		((EditText) room.findViewById(R.id.composeText)).setText("second");
		room.findViewById(R.id.btnSend).performClick();
		// Row 0 holds first and row 1 holds second, in send order.
		longPress(room, 0, 0);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) room.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("first", clip.getText().toString());
		longPress(room, 0, 2);
		assertTrue(((EditText) room.findViewById(R.id.composeText)).getText().toString().contains("first"));
		// Edit on row 1 starts EditMessageActivity for result. Its saved text returns through the
		// result intent and replaces row 1's body.
		longPress(room, 1, 3);
		org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(room).getNextStartedActivityForResult();
		EditMessageActivity editor = Robolectric.buildActivity(EditMessageActivity.class, edit.intent).setup().get();
		((EditText) editor.findViewById(R.id.edtMessage)).setText("second, edited");
		editor.findViewById(R.id.btnSave).performClick();
		shadowOf(room).receiveResult(edit.intent, android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertBody("second, edited", room, 1);
		// Deleting row 0 leaves one row.
		longPress(room, 0, 1);
		assertEquals(1, history(room).getAdapter().getCount());
	}

	@Test
	public void typingShowsAndBeingKickedClosesTheRoom() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		// The peer's typing command shows the typing line with the peer's nickname.
		asPeer("class", "chat", "cmd", "typing", "to", ME);
		World.layout(room);
		TextView typing = (TextView) room.findViewById(R.id.txtTyping);
		assertEquals(View.VISIBLE, typing.getVisibility());
		assertEquals(room.getString(R.string.typing, "Peer"), typing.getText().toString());
		// A closed room no longer listens.
		opened.pause().stop().destroy();
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getRegisteredReceivers())
			assertFalse(w.broadcastReceiver instanceof ChatRoomActivity.UpdaterBroadcastReceiver);

		String group = room("gkick");
		ChatRoomActivity groupRoom = open(group, group);
		// Kicking this account from an open group room must make that room finish.
		asPeer("class", "room", "cmd", "kick", "room", group, "member", ME);
		World.layout(groupRoom);
		assertTrue(groupRoom.isFinishing());
	}
}
