/*
 * Looks up the user's group once, in the constructor. It sends the s_event_mygroup query over the
 * connection of the stored provider id and copies groupid and groupname out of the reply map.
 */
package com.dalvozo.ui.event;

import android.content.Context;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

import java.util.Map;

/** The student-event group the user is in, as the chat server says; empty when none. */
public class StudentEventMyGroupInfo {

	public String myGroupID = "";
	public String myGroupName = "";

	public StudentEventMyGroupInfo(Context context) {
		IImConnection conn = ImApp.getInstance().getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		// Without a connection both fields keep "". A reply that lacks these keys sets them to
		// null instead, so callers must allow for both.
		if (conn == null)
			return;
		try {
			Map<String, String> group = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(
					new String[] { "class", "event", "cmd", "s_event_mygroup" }));
			myGroupID = group.get("groupid");
			myGroupName = group.get("groupname");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
