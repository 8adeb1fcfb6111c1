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

	static final String ME = "97699112233@im.example";
	private ChatServer.Account peer;
	private final List<String[]> peerEvents = new ArrayList<String[]>();
	private IImConnection conn;

	@Before
	public void setUp() throws Exception {
		World.start();
		Robolectric.buildActivity(MainTabNavigationActivity.class, World.register("99112233", "Ada")).setup();
		peer = World.peer("97622220002", "Peer", peerEvents);
		conn = ImApp.getInstance().getConnection(1);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private String[] asPeer(String... query) {
		return World.chat.request(peer.phone, query);
	}

	/** Opens the room of address as the chat list opens it. */
	private ChatRoomActivity open(String address, String nickname) throws Exception {
		long chatId = conn.getChatSessionManager().getChatSession(address).getId();
		Intent i = new Intent().putExtra("chatContactId", chatId).putExtra("contactName", address).putExtra("nickname", nickname)
				.putExtra("providerId", 1L);
		ActivityController<ChatRoomActivity> c = Robolectric.buildActivity(ChatRoomActivity.class, i).setup();
		World.layout(c.get());
		return c.get();
	}

	private static ListView history(ChatRoomActivity room) {
		World.layout(room);
		return (ListView) room.findViewById(R.id.historyList);
	}

	private static String body(ChatRoomActivity room, int position) {
		return ((TextView) history(room).getChildAt(position).findViewById(R.id.txtBody)).getText().toString();
	}

	@Test
	public void oneToOneAndGroupRoomsShowHistoryAndInviteOnlyInGroups() throws Exception {
		asPeer("class", "chat", "cmd", "message", "to", ME, "packetId", "p1", "body", "hello");
		ChatRoomActivity room = open(peer.address(), "Peer");
		assertEquals(1, history(room).getAdapter().getCount());
		assertEquals("hello", body(room, 0));
		assertFalse(room.findViewById(R.id.layout_invite).isEnabled());

		String group = "gteam@" + ChatServer.ROOM_DOMAIN;
		conn.getChatSessionManager().joinMultiUserChatSession("Ada", group);
		ChatRoomActivity groupRoom = open(group, "gteam@conference.im.example");
		assertTrue(groupRoom.findViewById(R.id.layout_invite).isEnabled());
	}
	@Test
	public void textIsSentAckedReceivedAndAnswered() throws Exception {
		ChatRoomActivity room = open(peer.address(), "Peer");
		((EditText) room.findViewById(R.id.composeText)).setText("hi there");
		room.findViewById(R.id.btnSend).performClick();
		assertEquals("hi there", body(room, 0));
		assertTrue(((TextView) history(room).getChildAt(0).findViewById(R.id.txtStatus)).getText().toString()
				.endsWith(room.getString(R.string.message_sent)));
		Map<String, String> got = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("hi there", got.get("body"));
		asPeer("class", "chat", "cmd", "message", "to", ME, "packetId", "r1", "body", "hello back");
		assertEquals("hello back", body(room, 1));
	}

	@Test
	public void stickerIsPickedSentAndShown() throws Exception {
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				android.database.Cursor c = ImApp.getInstance().getContentResolver().query(
						com.dalvozo.app.im.provider.Imps.Stickers.CONTENT_URI, null, null, null, null);
				int n = c.getCount();
				c.close();
				return n == 4;
			}
		});
		ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnSticker).performClick();
		World.layout(room);
		assertEquals(4, ((android.widget.GridView) room.findViewById(R.id.emojiTabs)).getAdapter().getCount());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) room.findViewById(R.id.emojiPager);
		android.widget.GridView grid = (android.widget.GridView) pager.getChildAt(0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().performClick();
		assertEquals("(sti_pica_3)", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("body"));
		View row = history(room).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgContent).getVisibility());
	}

	private static java.io.File file(String name, long size) throws Exception {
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
		assertEquals(room.getString(R.string.message_photo), body(room, 0));
		assertFalse(((TextView) history(room).getChildAt(0).findViewById(R.id.txtStatus)).getText().toString()
				.contains(room.getString(R.string.message_uploading)));

		com.dalvozo.app.NotificationCenter.getInstance().postNotificationName(50011,
				android.net.Uri.fromFile(file("clip.mp4", 1000)).toString());
		World.layout(room);
		assertEquals("video/*", World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("mime"));

		int sent = peerEvents.size();
		room.handleUpload(android.net.Uri.fromFile(file("huge.mp4", 101L * 1024 * 1024)), 3, "video/*", false);
		World.layout(room);
		assertEquals(room.getString(R.string.error_file_size_too_large), ((TextView) org.robolectric.shadows.ShadowDialog
				.getLatestDialog().findViewById(R.id.msgcontent)).getText().toString());
		assertEquals(sent, peerEvents.size());
	}

	@Test
	public void locationIsPickedAndSentOnlyWhenLoggedIn() throws Exception {
		android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(47.9);
		here.setLongitude(106.9);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		ChatRoomActivity room = open(peer.address(), "Peer");
		room.findViewById(R.id.btnSendLocation).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, pick.intent).setup().get();
		map.findViewById(R.id.btnSendPlace).performClick();
		shadowOf(room).receiveResult(pick.intent, android.app.Activity.RESULT_OK, shadowOf(map).getResultIntent());
		World.layout(room);
		assertTrue(World.stringMap(peerEvents.get(peerEvents.size() - 1)).get("body").startsWith("location(47.9,106.9:"));
		assertTrue(body(room, 0).contains("47.9"));

		ImApp.getInstance().stopService();
		room.findViewById(R.id.btnSendLocation).performClick();
		assertEquals(room.getString(R.string.network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
