/*
 * Covers the screens that find, request, hide, block and edit friends, plus this account's own id.
 * Each screen is built directly with Robolectric while the main tab activity from setUp stays
 * alive for checking the friend list. Tests change server state by sending commands as an account
 * (asPeer or World.chat.request), then read the outcome from list rows, toasts, dialogs, the
 * contacts table's subscriptionType or the peer's last event. Lists fill asynchronously, so row
 * counts are awaited with waitForRows rather than read once.
 */
package com.dalvozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.World;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Address of the account setUp registers; roster and chat commands from other accounts are
	 * sent to it.
	 */
	static final String ME = "97699112233@im.example";
	private MainTabNavigationActivity main;
	private ChatServer.Account peer;
	private final List<String[]> peerEvents = new ArrayList<String[]>();

	@Before
	public void setUp() throws Exception {
		World.start();
		// main is kept because several tests switch its tabs and wait on its friend list after
		// changing contacts elsewhere.
		main = Robolectric.buildActivity(MainTabNavigationActivity.class, World.register("99112233", "Ada")).setup().get();
		World.layout(main);
		peer = World.peer("97622220002", "Peer", peerEvents);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	private String[] asPeer(String... query) {
		return World.chat.request(peer.phone, query);
	}

	private static int subscription(String address) {
		// subscriptionType of the contacts row whose username is address, or -1 when there is no
		// such row. Tests compare the raw values the code stores, such as 0, 2 and 4.
		Cursor c = ImApp.getInstance().getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "subscriptionType" },
				"username=?", new String[] { address }, null);
		int type = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return type;
	}

	private static void waitForRows(ListView list, int rows) throws Exception {
		World.waitForRows(list, rows);
	}

	@Test
	public void findFriendsShowsItsRowsAndThePendingCount() throws Exception {
		// One incoming request gives a badge of 1 on the find screen, whose four entries must all
		// be visible with their icons.
		asPeer("class", "roster", "cmd", "subscribe", "to", ME, "greeting", "hi");
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		for (int id : new int[] { R.id.layout_requests, R.id.layout_search, R.id.layout_shake, R.id.layout_nearby })
			assertEquals(View.VISIBLE, find.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.request_image, R.id.search_image, R.id.shake_image, R.id.nearby_image })
			org.junit.Assert.assertNotNull(((android.widget.ImageView) find.findViewById(id)).getDrawable());
		TextView badge = (TextView) find.findViewById(R.id.txtNotify);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void searchFindsThePeerAndAddFriendSendsTheGreeting() throws Exception {
		FriendFindByIdOrNameActivity search = Robolectric.buildActivity(FriendFindByIdOrNameActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edtSearch)).setText("pee");
		search.findViewById(R.id.btnSearch).performClick();
		ListView found = (ListView) search.findViewById(R.id.list);
		assertEquals(1, found.getAdapter().getCount());
		World.layout(search);
		found.performItemClick(World.row(found, 0), 0, 0);
		FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("Peer", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
		profile.findViewById(R.id.btnAddFriend).performClick();
		SubscriptionInputMessageActivity greeting = Robolectric.buildActivity(SubscriptionInputMessageActivity.class,
				shadowOf(profile).getNextStartedActivity()).setup().get();
		EditText text = (EditText) greeting.findViewById(R.id.editName);
		String greetingText = text.getText().toString();
		// The greeting defaults to greeting_default_msg filled with the peer's name, and empty
		// text disables next. Sending the restored text sets subscriptionType 2 and sends the peer
		// a subscribe event carrying that greeting.
		assertEquals(greeting.getString(R.string.greeting_default_msg, "Peer"), greetingText);
		text.setText("");
		assertFalse(greeting.findViewById(R.id.btn_next).isEnabled());
		text.setText(greetingText);
		greeting.findViewById(R.id.btn_next).performClick();
		assertEquals(2, subscription(peer.address()));
		java.util.Map<String, String> got = World.stringMap(peerEvents.get(peerEvents.size() - 1));
		assertEquals("subscribe", got.get("event"));
		assertEquals(greetingText, got.get("greeting"));
	}

	private FriendRequestsActivity requests() {
		FriendRequestsActivity screen = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
		World.layout(screen);
		return screen;
	}

	@Test
	public void requestsAreAcceptedDeclinedAndSentOnesShown() throws Exception {
		asPeer("class", "roster", "cmd", "subscribe", "to", ME, "greeting", "be my friend");
		FriendRequestsActivity screen = requests();
		ListView list = (ListView) screen.findViewById(R.id.subfriendListView);
		waitForRows(list, 1);
		assertEquals("be my friend", ((TextView) World.row(list, 0).findViewById(R.id.txtSub)).getText().toString());
		// Accepting with btnAction sets subscriptionType 4 and clears the pending request count.
		// It also empties the list and shows the empty view, and the peer then appears on the
		// friend list in tab 0.
		World.row(list, 0).findViewById(R.id.btnAction).performClick();
		assertEquals(4, subscription(peer.address()));
		assertEquals(0, Imps.Notifications.getNotificationCount(screen.getContentResolver(), "find", "request", 0));
		waitForRows(list, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
		main.onNavigationItemSelected(0, 0);
		World.waitForRows(main.getFriendList(), 1);

		// A second requester is declined with btnAction2: its contact gets 0 and it receives an
		// unsubscribed event.
		List<String[]> otherEvents = new ArrayList<String[]>();
		ChatServer.Account other = World.peer("97633330003", "Other", otherEvents);
		World.chat.request(other.phone, new String[] { "class", "roster", "cmd", "subscribe", "to", ME, "greeting", "hey" });
		waitForRows(list, 1);
		World.row(list, 0).findViewById(R.id.btnAction2).performClick();
		assertEquals(0, subscription(other.address()));
		assertEquals("unsubscribed", World.stringMap(otherEvents.get(otherEvents.size() - 1)).get("event"));

		// A request sent from this side is listed after the greeting option popup's second item is
		// chosen, with the pending label as its text.
		ImApp.getInstance().getConnection(1).getContactListManager().requestSubscription(
				new com.dalvozo.app.im.engine.Contact(new com.dalvozo.app.im.plugin.xmpp.XmppAddress(other.address()), "Other"), "again");
		screen.onOptionsItemSelected(World.menuItem(screen, R.id.action_greeting_option));
		android.view.ViewGroup items = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.getChildAt(1).performClick();
		waitForRows(list, 1);
		assertEquals(screen.getString(R.string.request_pending), ((TextView) World.row(list, 0).findViewById(R.id.txtSub)).getText().toString());
	}

	@Test
	public void requestingAFriendAgainSaysAlreadyFriends() throws Exception {
		asPeer("class", "roster", "cmd", "subscribe", "to", ME, "greeting", "hi");
		ImApp.getInstance().getConnection(1).getContactListManager().approveSubscription(
				ImApp.getInstance().getConnection(1).getContactListManager().getContact(peer.address()));
		// The greeting screen is built without an intent, so it receives the already approved
		// contact and provider 1 through these statics. Sending then shows the already_friend
		// dialog, and the screen finishes only after ok.
		SubscriptionInputMessageActivity.contact = ImApp.getInstance().getConnection(1).getContactListManager().getContact(peer.address());
		SubscriptionInputMessageActivity.mProviderId = 1;
		SubscriptionInputMessageActivity greeting = Robolectric.buildActivity(SubscriptionInputMessageActivity.class).setup().get();
		greeting.findViewById(R.id.btn_next).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(greeting.isFinishing());
		assertEquals(greeting.getString(R.string.already_friend), ((TextView) dialog.findViewById(R.id.msgcontent)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(greeting.isFinishing());
	}

	@Test
	public void hiddenAndBlockedFriendsAreListedFilteredAndRestored() throws Exception {
		World.peer("97633330003", "Other", new ArrayList<String[]>());
		// Both accounts ask to subscribe and are approved. One is then hidden and the other
		// blocked, and the friend list in tab 0 must show neither.
		for (String phone : new String[] { peer.phone, "97633330003" }) {
			World.chat.request(phone, new String[] { "class", "roster", "cmd", "subscribe", "to", ME });
			ImApp.getInstance().getConnection(1).getContactListManager().approveSubscription(
					ImApp.getInstance().getConnection(1).getContactListManager().getContact(phone + "@im.example"));
		}
		ImApp.getInstance().getConnection(1).getContactListManager().hideContact(peer.address());
		ImApp.getInstance().getConnection(1).getContactListManager().blockContact("97633330003@im.example");
		main.onNavigationItemSelected(0, 0);
		World.waitForRows(main.getFriendList(), 0);

		FriendListHiddenOrBlockedActivity hidden = Robolectric.buildActivity(FriendListHiddenOrBlockedActivity.class,
				new Intent().putExtra("friend_state", 4)).setup().get();
		ListView list = (ListView) hidden.findViewById(R.id.filteredList);
		waitForRows(list, 1);
		hidden.onQueryTextChange("zzz");
		waitForRows(list, 0);
		hidden.onQueryTextChange("pe");
		waitForRows(list, 1);
		World.row(list, 0).findViewById(R.id.btnAction).performClick();
		waitForRows(list, 0);

		FriendListHiddenOrBlockedActivity blocked = Robolectric.buildActivity(FriendListHiddenOrBlockedActivity.class,
				new Intent().putExtra("friend_state", 3)).setup().get();
		list = (ListView) blocked.findViewById(R.id.filteredList);
		waitForRows(list, 1);
		assertEquals(blocked.getString(R.string.unblock), ((TextView) World.row(list, 0).findViewById(R.id.btnAction)).getText().toString());
		World.row(list, 0).findViewById(R.id.btnAction).performClick();
		waitForRows(list, 0);
		World.waitForRows(main.getFriendList(), 2);
	}

	@Test
	public void myProfileChangesTheUserIdUnlessAnotherAccountHoldsIt() throws Exception {
		// The peer claims the id first. The same id is entered with surrounding spaces, and the
		// check plus ok must end in the cannot_change_userid toast.
		World.chat.request(peer.phone, new String[] { "class", "picaaccount", "cmd", "set_userid", "userid", "taken" });
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		profile.findViewById(R.id.btnChangeId).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult change = shadowOf(profile).getNextStartedActivityForResult();
		// The profile starts the editor for result with request code 1008, and the edited id comes
		// back through that result.
		assertEquals(1008, change.requestCode);
		final EditUserIDActivity edit = Robolectric.buildActivity(EditUserIDActivity.class, change.intent).setup().get();
		((EditText) edit.findViewById(R.id.editID)).setText(" taken ");
		edit.findViewById(R.id.btn_check).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getString(R.string.cannot_change_userid).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		((EditText) edit.findViewById(R.id.editID)).setText("ada_free");
		edit.findViewById(R.id.btn_check).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// For a free id the check button turns into save. Pressing it again sets the result the
		// profile receives, and both the shown id and the server account change.
		World.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) edit.findViewById(R.id.btn_check)).getText().toString().equals(edit.getString(R.string.save));
			}
		});
		edit.findViewById(R.id.btn_check).performClick();
		shadowOf(profile).receiveResult(change.intent, android.app.Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("ada_free", ((TextView) profile.findViewById(R.id.txtUserId)).getText().toString());
		assertEquals("ada_free", World.chat.getAccount("97699112233").userId);
	}

	@Test
	public void nearbyNeedsTheServer() throws Exception {
		// With the service stopped, choosing nearby must show the network error toast.
		ImApp.getInstance().stopService();
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		find.findViewById(R.id.layout_nearby).performClick();
		assertEquals(find.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncedPhoneContactsBecomePhoneFriends() throws Exception {
		// PhoneContacts serves the system contacts authority, and one local account is created. Of
		// the three numbers, the first matches the peer and the third, saved without the country
		// code, matches the account created here; the second matches no account, so syncing ends
		// with two friends on tab 2.
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY,
				new PhoneContacts());
		World.chat.createAccount("97633330003", "Local");
		ManageFriendsActivity settings = Robolectric.buildActivity(ManageFriendsActivity.class).setup().get();
		settings.findViewById(R.id.rowSyncContacts).performClick();
		assertEquals(settings.getString(R.string.contacts_synced), ShadowToast.getTextOfLatestToast());
		main.onNavigationItemSelected(2, 2);
		World.waitForRows(main.getFriendList(), 2);
	}

	/** The phone's contacts, as the system's contacts provider gives them. */
	public static class PhoneContacts extends World.HostProvider {
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Returns the same three rows for any query. Each row has one value, so projection
			// must name exactly one column or addRow rejects it.
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			c.addRow(new Object[] { "+976 2222-0002" });
			c.addRow(new Object[] { "+976 5555-0005" });
			// saved without the country code, as a phone book usually has it
			c.addRow(new Object[] { "3333 0003" });
			return c;
		}
	}
}
