/*
 * Deletes the signed-in account on the server and then wipes and restarts the app. Tapping the
 * submit button runs deleteAccount, which sends a picaaccount/delete_account query over the IM
 * connection for the stored provider and account. A reply without an error key leads to the
 * confirmation dialog, whose OK button runs resetApp. Any other result shows a deletion-failed
 * toast.
 */
package com.dalvozo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

import java.util.HashMap;
import java.util.Map;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deleteaccount);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.delete_account));

		findViewById(R.id.btn_submit).setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		GlobalConstrants.foregroundActivity = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		GlobalConstrants.foregroundActivity = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_submit) {
			deleteAccount();
		}
	}

	/**
	 * The account-deleted confirmation. Only its OK button closes it, and it calls resetApp.
	 */
	private void showAccountDeletedMessage() {
		// Skipped when the activity is already finishing, so that no dialog is attached to a
		// window that is going away.
		if (!isFinishing()) {
			final Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.msgdialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			TextView dlg_title = (TextView) dlg.findViewById(R.id.msgtitle);
			dlg_title.setText(R.string.account_deleted);
			
			TextView dlg_msg = (TextView) dlg.findViewById(R.id.msgcontent);
			dlg_msg.setText(R.string.deletedAccount);
			
			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);		
			dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try { dlg.dismiss(); } catch (Exception e1) { e1.printStackTrace(); }
					resetApp();
				}
			});
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
			dlg.show();
		}
	}
	
	/**
	 * Delete Account
	 */
	private void deleteAccount() {
		long mAccountId, mProviderId;
		mAccountId = mPref.getLong("PicaAccountID", -1);
		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		// Both ids fall back to -1 when absent, so with no stored account or provider nothing is
		// sent and no message is shown.
		if( mAccountId >= 1 && mProviderId >= 1) {
			IImConnection conn = ((ImApp)getApplication()).getConnection(mProviderId);
			if (conn == null) {
				try {
					// If this throws, conn stays null. The call below then fails inside its try,
					// outParams remains null and the failure toast is shown.
					conn = ((ImApp)getApplication()).createConnection(mProviderId, mAccountId);
				} catch (Exception e) {
					DebugConfig.error("GB.ImApp", "error creating connection", e);
				}
			}
			
			Map<String, String> inParams = new HashMap<String, String>();
			inParams.put("class", "picaaccount");
			inParams.put("cmd", "delete_account");
			
			Map<String, String> outParams = null;
			try {				
				// The parameter map is flattened to a string array for the query, and the reply
				// array is turned back into a map.
				outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
				
			} catch (Exception e) { e.printStackTrace(); }
			
			// Success needs a reply that has no error key in it. No other keys are checked.
			if (outParams != null && !outParams.containsKey("error")) {	
				showAccountDeletedMessage();

			// Error occurred when deleting the account.
			} else {
				GlobalFunc.showToast(this, R.string.del_failed, true);				
			}
		}
	}
	
	
	/**
	 * Reset the app and restart it.
	 */
	private void resetApp() {
		// Failures while stopping the service or terminating are only logged, so the cleanup steps
		// below still run.
		try {
			// Stop the service
			mApp.stopService();
			mApp.onTerminate();
			
		} catch (Exception e) {
			DebugConfig.debug(getClass().getName(), "DeleteActivity.java / resetApp() / Exception : " + e.toString());
		}
		
		// Reset Badge of the application up on exit
		final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", getPackageName());
		String className = GlobalFunc.getLauncherClassName(this);
		
		// The badge reset is broadcast only when a launcher class name is found, and is skipped
		// otherwise.
		if (className != null) {
			intent.putExtra("badge_count_class_name", className);
			sendBroadcast(intent);
		}
		
		// Clear data of application.
		mApp.clearApplicationData();
		// Truncate the database.
		mApp.truncateDatabase();
		
		// Runs last, after the stored data and the database have been cleared.
		mApp.restartAppSoon(this);
	}
}
