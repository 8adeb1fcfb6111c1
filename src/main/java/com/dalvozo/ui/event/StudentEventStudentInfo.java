/*
 * Decides isStudent once, in the constructor. It sends the s_event_studentinfo query over the
 * stored provider's connection and tests the isStudent entry of the reply.
 */
package com.dalvozo.ui.event;

import android.content.Context;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

/** Whether the user takes part in the student event as a student, as the chat server says. */
public class StudentEventStudentInfo {

	public boolean isStudent;

	/** school and className narrow nothing yet: every caller passes "". */
	public StudentEventStudentInfo(Context context, String school, String className) {
		IImConnection conn = ImApp.getInstance().getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		if (conn == null)
			return;
		try {
			// Only the exact text "true" counts. A missing entry, a missing connection or a failed
			// query all leave isStudent false.
			isStudent = "true".equals(GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(
					new String[] { "class", "event", "cmd", "s_event_studentinfo" })).get("isStudent"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
