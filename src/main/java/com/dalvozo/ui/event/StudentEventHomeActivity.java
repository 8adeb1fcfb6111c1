/*
 * On create it registers itself with the app as the open group profile. It then asks the server,
 * through StudentEventStudentInfo and StudentEventMyGroupInfo, whether the user is a student and
 * which group they are in, and picks one of three texts. onDestroy undoes the registration. The
 * help button opens PrivacyActivity with the event extra.
 */
package com.dalvozo.ui.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.ui.BaseActivity;
import com.dalvozo.ui.PrivacyActivity;

/** The student event's home: the user's student status and group (the group's profile), and the event's help page. */
public class StudentEventHomeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.more_event_btn_title));
		actionbar.setDisplayHomeAsUpEnabled(true);
		// The profile of the user's group is open: the group's new members are invited into its chat meanwhile.
		mApp.setSEventGroupProfileActivity(this);
		// Both lookups run on create, and each sends a query to the server. Without a connection
		// they keep their defaults: not a student, and an empty group.
		StudentEventStudentInfo student = new StudentEventStudentInfo(this, "", "");
		StudentEventMyGroupInfo group = new StudentEventMyGroupInfo(this);
		// Not being a student wins over any group. A student with a null or empty group id sees
		// the no-group text; otherwise the group name fills the text.
		String info = !student.isStudent ? getString(R.string.msg_error_is_not_student)
				: group.myGroupID == null || group.myGroupID.length() == 0 ? getString(R.string.event_no_group)
						: getString(R.string.event_my_group, group.myGroupName);
		((TextView) findViewById(R.id.txtInfo)).setText(info);
		TextView help = (TextView) findViewById(R.id.btnAction);
		help.setText(R.string.help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StudentEventHomeActivity.this, PrivacyActivity.class).putExtra("event", "event"));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears the registration only while it still points to this screen, so a newer instance
		// that registered meanwhile is kept.
		if (mApp.getSEventGroupProfileActiviy() == this)
			mApp.setSEventGroupProfileActivity(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
