package com.dalvozo.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.universalimageloader.core.ImageLoader;

/**
 * The friend requests of one kind: received ones (3) with their greeting and Accept / Decline,
 * or sent ones (2), shown as pending. The sibling view emptyView shows when there are none.
 */
public class SubscriptionFriendListView extends ListView implements LoaderManager.LoaderCallbacks<Cursor> {

	private IImConnection connection;
	private LoaderManager loaderManager;
	private int loaderId;
	private int subscriptionType = Imps.SUBSCRIPTION_RECEIVED;
	private final RequestAdapter adapter;

	public SubscriptionFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new RequestAdapter(context);
		setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setEmptyView(((View) getParent()).findViewById(R.id.emptyView));
	}

	public void setConnection(IImConnection connection) {
		this.connection = connection;
	}

	public void setLoaderManager(LoaderManager manager, int id) {
		loaderManager = manager;
		loaderId = id;
	}

	public void setSubscriptionType(int type) {
		subscriptionType = type;
	}

	public void showList() {
		loaderManager.restartLoader(loaderId, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getContext(), Imps.Contacts.CONTENT_URI,
				new String[] { "_id", "username", "nickname", "subscriptionMessage" }, "subscriptionType=?",
				new String[] { String.valueOf(subscriptionType) }, "nickname COLLATE NOCASE");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private void answer(String address, String nickname, boolean accept) {
		try {
			IContactListManager contacts = connection.getContactListManager();
			Contact contact = new Contact(new XmppAddress(address), nickname);
			contact.sub_type = Imps.SUBSCRIPTION_RECEIVED;
			if (accept)
				contacts.approveSubscription(contact);
			else
				contacts.declineSubscription(contact);
			getContext().sendBroadcast(new android.content.Intent(FriendListFilterView.ACTION_FRIEND_LIST_RELOAD));
		} catch (Exception e) {
			GlobalFunc.showToast(getContext(), R.string.alert_operation_failed, false);
		}
	}

	private class RequestAdapter extends CursorAdapter {

		RequestAdapter(Context context) {
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.friend_row, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			final String address = c.getString(1);
			final String nickname = c.getString(2);
			((TextView) view.findViewById(R.id.txtName)).setText(nickname);
			ImageLoader.getInstance().displayImage(address, (CircularImageView) view.findViewById(R.id.imgAvatar),
					ImApp.getInstance().avatar_imageloader_options);
			TextView sub = (TextView) view.findViewById(R.id.txtSub);
			Button accept = (Button) view.findViewById(R.id.btnAction);
			Button decline = (Button) view.findViewById(R.id.btnAction2);
			boolean received = subscriptionType == Imps.SUBSCRIPTION_RECEIVED;
			sub.setText(received ? c.getString(3) : context.getString(R.string.request_pending));
			accept.setVisibility(received ? VISIBLE : GONE);
			decline.setVisibility(received ? VISIBLE : GONE);
			accept.setText(R.string.accept_invitation);
			decline.setText(R.string.decline_invitation);
			accept.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					answer(address, nickname, true);
				}
			});
			decline.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					answer(address, nickname, false);
				}
			});
		}
	}
}
