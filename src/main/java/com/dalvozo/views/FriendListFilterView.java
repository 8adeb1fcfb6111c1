package com.dalvozo.views;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.ui.FriendProfileActivity;
import com.dalvozo.universalimageloader.core.ImageLoader;

/**
 * A list of the user's friends in one state, filtered by name. Mode 0 lists friends (a tap opens
 * the profile), mode 2 the hidden ones (Unhide) and mode 3 the blocked ones (Unblock); a change
 * asks every friend list to reload (com.beldanix.FRIEND_LIST_RELOAD).
 */
public class FriendListFilterView extends FrameLayout implements LoaderManager.LoaderCallbacks<Cursor> {

	/** The column order that ChatRoomMemberView reads by index. */
	public static final String[] CONTACT_PROJECTION = { "_id", "provider", "account", "username", "nickname", "type",
			"subscriptionType", "mode", "friend_state", "contact_type", "last_unread_message", "photo_hash", "facebook_id",
			"statusMessage", "gender", "region", "favor", "subscriptionMessage" };

	public static final String ACTION_FRIEND_LIST_RELOAD = "com.beldanix.FRIEND_LIST_RELOAD";
	public static final int TYPE_APP_USERS = 0, TYPE_ONLINE = 1, TYPE_PHONE = 2;

	private int mode;
	private int friendState;
	private int friendType;
	private String filter = "";
	private LoaderManager loaderManager;
	private int loaderId;
	private FriendAdapter adapter;
	private AbsListView list;

	public FriendListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		list = (AbsListView) findViewById(R.id.filteredList);
		adapter = new FriendAdapter(getContext());
		((ListView) list).setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode != 0)
					return;
				Cursor c = (Cursor) adapter.getItem(position);
				Contact contact = new Contact(new XmppAddress(c.getString(3)), c.getString(4));
				contact.sub_type = c.getInt(6);
				contact.contact_type = c.getInt(9);
				FriendProfileActivity.contact = contact;
				getContext().startActivity(new Intent(getContext(), FriendProfileActivity.class));
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFriendState(int state) {
		friendState = state;
	}

	public void setFriendType(int type) {
		friendType = type;
	}

	public int getFriendType() {
		return friendType;
	}

	public void setLoaderManager(LoaderManager manager, int id) {
		loaderManager = manager;
		loaderId = id;
	}

	public void showList(String filter) {
		this.filter = filter == null ? "" : filter;
		loaderManager.restartLoader(loaderId, null, this);
	}

	public void doFilter(String filter) {
		showList(filter);
	}

	public void closeCursorIfNotNull() {
		Cursor old = adapter.swapCursor(null);
		if (old != null)
			old.close();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		StringBuilder where = new StringBuilder("friend_state=? AND nickname LIKE ?");
		String state = String.valueOf(friendState);
		String like = "%" + filter + "%";
		if (mode == 0) {
			where.append(" AND subscriptionType=4");
			if (friendType == TYPE_ONLINE)
				where.append(" AND mode=1");
			else
				where.append(" AND contacts.type=").append(friendType == TYPE_PHONE ? Imps.CONTACT_TYPE_PHONE : Imps.CONTACT_TYPE_NORMAL);
		}
		return new CursorLoader(getContext(), Imps.Contacts.CONTENT_URI, CONTACT_PROJECTION, where.toString(),
				new String[] { state, like }, "nickname COLLATE NOCASE");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private int restore(String address) {
		IImConnection conn = ImApp.getInstance().getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		try {
			IContactListManager contacts = conn.getContactListManager();
			return mode == 3 ? contacts.unBlockContact(address) : contacts.unHideContact(address);
		} catch (Exception e) {
			return -1;
		}
	}

	private class FriendAdapter extends CursorAdapter {

		FriendAdapter(Context context) {
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.friend_row, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			final String address = c.getString(3);
			((TextView) view.findViewById(R.id.txtName)).setText(c.getString(4));
			((TextView) view.findViewById(R.id.txtSub)).setText(c.getString(13));
			ImageLoader.getInstance().displayImage(address, (CircularImageView) view.findViewById(R.id.imgAvatar),
					ImApp.getInstance().avatar_imageloader_options);
			Button action = (Button) view.findViewById(R.id.btnAction);
			view.findViewById(R.id.btnAction2).setVisibility(GONE);
			action.setVisibility(mode == 0 ? GONE : VISIBLE);
			action.setText(mode == 3 ? R.string.unblock : R.string.unhide);
			action.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (restore(address) == 0)
						getContext().sendBroadcast(new Intent(ACTION_FRIEND_LIST_RELOAD));
				}
			});
		}
	}
}
