/*
 * Checks the main tab screen's layout and navigation against the test chat server and web backend.
 * It covers the five tabs and three-item list navigation, each tab's title and menu items,
 * filtering of the friends list, the chat list's rows and unread counts, the call tab's balance,
 * the More grid's entries and vouchers, the dashboard links, and the gift cell binding. setUp
 * registers the user and launches the screen. Helpers switch tabs, add an approved friend or fetch
 * a More cell. Each click is checked at once against Robolectric's record of the next started
 * activity.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.views.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainTabNavigationActivity main;
	/**
	 * Collects the server events of every peer that the friend helper creates.
	 */
	private final List<String[]> peerEvents = new ArrayList<String[]>();

	@Before
	public void setUp() throws Exception {
		World.start();
		Intent next = World.register("99112233", "Ada");
		main = Robolectric.buildActivity(MainTabNavigationActivity.class, next).setup().get();
		World.layout(main);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Passing false switches pages without animation, so the new tab's views can be found right
	 * after the layout call.
	 */
	private void selectTab(int index) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
		World.layout(main);
	}

	private ChatServer.Account friend(String phone, String nickname) throws Exception {
		ChatServer.Account peer = World.peer(phone, nickname, peerEvents);
		// The friendship is made from both ends: the peer subscribes to the user, and the user's
		// contact list manager approves that contact.
		World.chat.request(peer.phone, new String[] { "class", "roster", "cmd", "subscribe", "to", "97699112233@im.example" });
		main.getContentResolver();
		com.dalvozo.app.ImApp.getInstance().getConnection(1).getContactListManager().approveSubscription(
				com.dalvozo.app.ImApp.getInstance().getConnection(1).getContactListManager().getContact(peer.address()));
		return peer;
	}

	@Test
	public void opensWithFiveTabsAndTheFriendsSpinner() throws Exception {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(R.id.tabs);
		for (int i = 0; i < 5; i++)
			assertNotNull(tabs.getTab(i));
		// The three list navigation items are the friend types that onNavigationItemSelected
		// switches between.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());
		assertEquals(3, main.getSupportActionBar().getNavigationItemCount());
	}

	@Test
	public void eachTabSetsItsTitleAndMenuItems() throws Exception {
		selectTab(1);
		assertEquals(main.getString(R.string.title_chat), main.getSupportActionBar().getTitle().toString());
		// Menu items are private fields read by reflection by name, so renaming those fields
		// breaks these checks.
		assertTrue(((MenuItem) World.field(main, "mChatOptionMenuItem")).isVisible());
		assertFalse(((MenuItem) World.field(main, "mFriendEditMenuItem")).isVisible());
		selectTab(2);
		assertEquals(main.getString(R.string.title_call), main.getSupportActionBar().getTitle().toString());
		selectTab(3);
		assertTrue(((MenuItem) World.field(main, "mHistoryAllMenuItem")).isVisible());
		selectTab(4);
		assertEquals(main.getString(R.string.title_more), main.getSupportActionBar().getTitle().toString());
		selectTab(0);
		assertTrue(((MenuItem) World.field(main, "mFriendEditMenuItem")).isVisible());
	}

	@Test
	public void friendsAreListedByTypeAndFilteredByName() throws Exception {
		friend("97622220002", "Peer");
		friend("97633330003", "Zed");
		// Type 0 lists both friends, and the query "pe" leaves one. The query is cleared before
		// switching to type 2, which lists neither.
		main.onNavigationItemSelected(0, 0);
		AbsListView list = main.getFriendList();
		World.waitForRows(list, 2);
		main.onQueryTextChange("pe");
		World.waitForRows(list, 1);
		main.onQueryTextChange("");
		main.onNavigationItemSelected(2, 2);
		World.waitForRows(list, 0);

		main.onOptionsItemSelected((MenuItem) World.field(main, "mFriendEditMenuItem"));
		assertEquals(FriendListEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected((MenuItem) World.field(main, "mFriendSettingMenuItem"));
		assertEquals(ManageFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
	@Test
	public void chatTabListsRoomsWithUnreadCountsAndOpensThem() throws Exception {
		ChatServer.Account peer = World.peer("97622220002", "Peer", peerEvents);
		selectTab(1);
		final ListView rooms = (ListView) main.findViewById(R.id.chatList);
		// The chat list starts empty. Each wait below checks how the list follows messages that
		// arrive while it is shown.
		World.waitForRows(rooms, 0);
		// The list follows the messages while it is on screen.
		World.chat.request(peer.phone, new String[] { "class", "chat", "cmd", "message", "to", "97699112233@im.example",
				"packetId", "p1", "body", "hello" });
		World.waitForRows(rooms, 1);
		World.chat.request(peer.phone, new String[] { "class", "chat", "cmd", "message", "to", "97699112233@im.example",
				"packetId", "p2", "body", "are you there?" });
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Rows are rebound only when the screen is laid out, so each poll lays it out
				// again before reading row 0.
				World.layout(main);
				return "are you there?".equals(((TextView) World.row(rooms, 0).findViewById(R.id.txtLastMessage)).getText().toString());
			}
		});
		android.view.View row = World.row(rooms, 0);
		// Two messages from one peer give one row with an unread count of 2.
		assertEquals("2", ((TextView) row.findViewById(R.id.txtUnread)).getText().toString());
		rooms.performItemClick(row, 0, rooms.getItemIdAtPosition(0));
		Intent room = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals(peer.address(), room.getStringExtra("contactName"));

		main.onOptionsItemSelected((MenuItem) World.field(main, "mChatOptionMenuItem"));
		android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.view.ViewGroup items = (android.view.ViewGroup) popup.getContentView();
		assertEquals(main.getString(R.string.group_chat), ((TextView) items.getChildAt(0)).getText().toString());
		// The popup's first item is group chat. Its second item starts ChooseFriendsActivity
		// marked as called from a one-to-one chat.
		items.getChildAt(1).performClick();
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(ChooseFriendsActivity.CALL_FROM_ONE_CHAT, choose.getStringExtra("call_from"));
	}

	@Test
	public void callTabShowsTheBalance() throws Exception {
		// The balance is stored in cents, so 1250 should be shown as 12.50.
		World.web.getAccount("97699112233").balanceCents = 1250;
		selectTab(2);
		final TextView balance = (TextView) main.findViewById(R.id.txtBalance);
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return balance.getText().toString().contains("12.50");
			}
		});
	}

	private android.view.View moreItem(int position) {
		// The More tab is selected on each call, so the grid is current again after the previous
		// click.
		selectTab(4);
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gridView);
		return World.row(grid, position).findViewById(R.id.itemLayout);
	}

	@Test
	public void moreTabOpensEachEntryAndRedeemsVouchers() throws Exception {
		// Entries are indexed by grid position. Position 1 is null because it opens the voucher
		// dialog instead of a screen, and it is tested below.
		Class<?>[] targets = { com.dalvozo.ui.mypage.MyPageActivity.class, null, NoticesActivity.class,
				com.dalvozo.ui.itemstore.ItemStoreActivity.class, SettingsActivity.class, AddCreditsActivity.class,
				FindFriendsActivity.class, DashboardActivity.class };
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == null)
				continue;
			moreItem(i).performClick();
			assertEquals(targets[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		World.web.addVoucher("V-500", 50000);
		moreItem(1).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_ok).performClick();
		// Pressing OK with an empty code shows a prompt toast instead of calling the server.
		assertEquals(main.getString(R.string.msg_input_voucherid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.id.msgcontent)).setText("V-500");
		dialog.findViewById(R.id.btn_ok).performClick();
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.msg_success_voucher).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
		// The balance ends at exactly the voucher's 50000 cents.
		assertEquals(50000, World.web.getAccount("97699112233").balanceCents);
		moreItem(1).performClick();
		dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.msgcontent)).setText("V-500");
		dialog.findViewById(R.id.btn_ok).performClick();
		World.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Redeeming the same code again fails, and the server's error text is shown as the
				// toast.
				return "Invalid or used voucher".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void dashboardOpensItsThreeScreens() throws Exception {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		int[] rows = { R.id.lytVirtualNumber, R.id.lytConferenceCall, R.id.lytCharges };
		// The rows and targets arrays are paired by index, so they must stay the same length and
		// order.
		Class<?>[] targets = { VirtualNumberActivity.class, ConferenceCallActivity.class, ChargesActivity.class };
		for (int i = 0; i < rows.length; i++) {
			dashboard.findViewById(rows[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
	}
	@Test
	public void giftCellShowsItsItem() {
		com.dalvozo.views.EventGroupGiftView cell = (com.dalvozo.views.EventGroupGiftView) android.view.View.inflate(main,
				R.layout.event_group_gift_item, null);
		com.dalvozo.util.datamodel.EventGroupGiftItem item = new com.dalvozo.util.datamodel.EventGroupGiftItem();
		item.name = "Big   Prize";
		item.minipoint = 30;
		item.plusNum = 5;
		cell.bind(item);
		// Runs of spaces in the name become one line break, so "Big   Prize" is shown on two
		// lines.
		assertEquals("Big\nPrize", ((TextView) cell.findViewById(R.id.tvName)).getText().toString());
		assertEquals("+5", ((TextView) cell.findViewById(R.id.tvPlusNum)).getText().toString());
		assertEquals(android.view.View.VISIBLE, cell.findViewById(R.id.viewGroupMark).getVisibility());
		// A confirmed item with minipoint 0 shows the chosen mark and hides both the plus count
		// and the group mark.
		item.isConfirmed = true;
		item.minipoint = 0;
		cell.bind(item);
		assertEquals(android.view.View.VISIBLE, cell.findViewById(R.id.ivChosen).getVisibility());
		assertEquals(android.view.View.GONE, cell.findViewById(R.id.tvPlusNum).getVisibility());
		assertEquals(android.view.View.GONE, cell.findViewById(R.id.viewGroupMark).getVisibility());
	}
}
