/*
 * Lists the contacts that have a chat through a CursorLoader, newest last message first.
 * ChatAdapter binds each row's nickname, last message, unread badge and avatar. A tap passes the
 * row's id, username, nickname and provider to ChatRoomActivity. refreshChatRoomList reruns the
 * query.
 */
package com.dalvozo.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.views.CircularImageView;

/** The Chat tab: the chat rooms, newest first, with their last message and unread count; a tap opens the room. */
public class ChatListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Names this fragment's only loader, so restartLoader replaces that same query.
	 */
	private static final int LOADER_ID = 4571;
	private ChatAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_list_fragment, container, false);
		ListView list = (ListView) view.findViewById(R.id.chatList);
		list.setEmptyView(view.findViewById(R.id.emptyView));
		adapter = new ChatAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's item is its cursor moved to the position. Column indexes follow
				// onCreateLoader's projection: 0 _id, 1 username, 2 nickname, 3 provider.
				Cursor c = (Cursor) adapter.getItem(position);
				Intent i = new Intent(getActivity(), ChatRoomActivity.class);
				i.putExtra("chatContactId", c.getLong(0));
				i.putExtra("contactName", c.getString(1));
				i.putExtra("nickname", c.getString(2));
				i.putExtra("providerId", c.getLong(3));
				startActivity(i);
			}
		});
		// initLoader reuses a loader that survived recreation and delivers its cursor again
		// instead of querying anew.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		return view;
	}

	public void refreshChatRoomList() {
		// adapter is set only in onCreateView, so a refresh before the view exists does nothing.
		if (adapter != null)
			getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection keeps only contacts whose chats.contact_id is set. The last_message_date
		// ordering puts the most recent chat on top.
		return new CursorLoader(getActivity(), Imps.Contacts.CONTENT_URI,
				new String[] { "_id", "username", "nickname", "provider", "last_message", "last_message_date" },
				"chats.contact_id IS NOT NULL", null, "last_message_date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor instead of closing it; the loader owns and closes its
		// cursors.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	private class ChatAdapter extends CursorAdapter {

		ChatAdapter(Context context) {
			// Starts with no cursor, and with flags 0 it does not requery on its own; the loader
			// supplies every new cursor.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.chat_list_item, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			((TextView) view.findViewById(R.id.txtName)).setText(c.getString(2));
			((TextView) view.findViewById(R.id.txtLastMessage)).setText(c.getString(4));
			// The unread count is the "chatting"/"chat" notification count keyed by the row's _id,
			// cast to int.
			int unread = Imps.Notifications.getNotificationCount(context.getContentResolver(), "chatting", "chat", (int) c.getLong(0));
			TextView badge = (TextView) view.findViewById(R.id.txtUnread);
			badge.setText(String.valueOf(unread));
			// The badge is hidden at zero.
			badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			// The username column is passed to the image loader as the avatar's image address.
			ImageLoader.getInstance().displayImage(c.getString(1), (CircularImageView) view.findViewById(R.id.imgAvatar),
					ImApp.getInstance().avatar_imageloader_options);
		}
	}
}
