/*
 * Feeds the member list. setRoomInfo supplies the room and setItems supplies the members. getView
 * binds each member to a recycled or new row, together with the room's provider and contact name.
 * updateItemStatus changes a member's status in place and redraws.
 */
package com.dalvozo.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvozo.R;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.util.datamodel.ChatRoomMemberItem;
import com.dalvozo.views.ChatRoomMemberView;

import java.util.ArrayList;

/** The members of the chat room in its drawer, each a ChatRoomMemberView row. */
public class ChatRoomMemberListAdapter extends BaseAdapter {

	private final ChatRoomActivity activity;
	private ArrayList<ChatRoomMemberItem> items = new ArrayList<ChatRoomMemberItem>();
	private long providerId;
	private String contactName;

	public ChatRoomMemberListAdapter(ChatRoomActivity activity) {
		this.activity = activity;
	}

	/**
	 * Until this is called, rows are bound with provider 0 and a null contact name.
	 */
	public void setRoomInfo(long providerId, String contactName) {
		this.providerId = providerId;
		this.contactName = contactName;
	}

	public void setItems(ArrayList<ChatRoomMemberItem> items) {
		// Copies the list, so later changes to the caller's list do not show. It does not notify,
		// so the rows change only at the next notifyDataSetChanged.
		this.items = new ArrayList<ChatRoomMemberItem>(items);
	}

	/** A member was blocked or unblocked. */
	public void updateItemStatus(String address, int status) {
		// Every item with that address is updated, so duplicates stay in step; address must not be
		// null, because equals is called on it.
		for (ChatRoomMemberItem item : items)
			if (address.equals(item.address))
				item.status = status;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ChatRoomMemberItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with a member when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView only when it is a member row; otherwise it inflates the layout
		// without a parent, and the layout's root must be a ChatRoomMemberView for the cast.
		ChatRoomMemberView row = convertView instanceof ChatRoomMemberView ? (ChatRoomMemberView) convertView
				: (ChatRoomMemberView) View.inflate(activity, R.layout.chat_room_member_row, null);
		ChatRoomMemberItem item = items.get(position);
		row.bind(item.address, item.nickName, item.type, item.status, providerId, contactName);
		return row;
	}
}
