/*
 * Shows the user's nickname and phone number from DatabaseUtils on two lines, with a button that
 * opens MyProfileActivity.
 */
package com.dalvozo.ui.mypage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.ui.BaseActivity;
import com.dalvozo.ui.MyProfileActivity;

/** The user's page: name and phone number, and the way to the profile. */
public class MyPageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.more_my_page_btn_text));
		actionbar.setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.txtInfo)).setText(DatabaseUtils.getUserNickName(cr) + "\n" + DatabaseUtils.getUserPhone(cr));
		TextView profile = (TextView) findViewById(R.id.btnAction);
		profile.setText(R.string.title_my_profile);
		profile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MyPageActivity.this, MyProfileActivity.class));
			}
		});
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
