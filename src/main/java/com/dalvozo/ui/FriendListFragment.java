/*
 * Holds the friend type and the name filter, and passes both to a FriendListFilterView that runs
 * the query and shows the list. Both values may be set before the view exists. onCreateView
 * applies them, and later calls go through showFriendList, which does nothing until the view has
 * been created.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dalvozo.R;
import com.dalvozo.views.FriendListFilterView;

/** The Friends tab: the user's friends of one type (app users, online, phone), filtered by name. */
public class FriendListFragment extends Fragment {

	private static final int LOADER_ID = 4570;
	private FriendListFilterView filterView;
	private int friendType = FriendListFilterView.TYPE_APP_USERS;
	/**
	 * An empty string means no name filter. doFilter turns null into this.
	 */
	private String filter = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_list_fragment, container, false);
		filterView = (FriendListFilterView) view.findViewById(R.id.contactFilterView);
		((AbsListView) view.findViewById(R.id.filteredList)).setEmptyView(view.findViewById(R.id.emptyLayout));
		// Mode 0 and friend state 0 are passed to the filter view as given.
		filterView.setMode(0);
		filterView.setFriendState(0);
		// The filter view runs its query through this fragment's loader manager under a fixed
		// loader id.
		filterView.setLoaderManager(getLoaderManager(), LOADER_ID);
		filterView.setFriendType(friendType);
		filterView.showList(filter);
		return view;
	}

	/** 0 app users, 1 online, 2 phone. */
	public void setFriendType(int type) {
		// Only stores the type. The shown list changes on the next showFriendList or when the view
		// is created.
		friendType = type;
	}

	public int getFriendType() {
		return friendType;
	}

	public void showFriendList() {
		if (filterView == null)
			return;
		filterView.setFriendType(friendType);
		filterView.showList(filter);
	}

	public void doFilter(String text) {
		filter = text == null ? "" : text;
		showFriendList();
	}

	public AbsListView getFriendList() {
		// Returns null before onCreateView, matching showFriendList's guard.
		return filterView == null ? null : (AbsListView) filterView.findViewById(R.id.filteredList);
	}

	/** A campaign changed the friends the server offers: the list is read again. */
	public void addCampaign() {
		showFriendList();
	}
}
