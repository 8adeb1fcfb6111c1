/*
 * Wires each row in ROWS to one click handler. The auto-start row toggles a boolean in the default
 * SharedPreferences and redraws its check icon; every other row opens its own settings screen.
 * showAutoStart is the one place that reads the flag for display and runs on create and after each
 * toggle.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;

/**
 * Settings: alerts, tones, privacy, the passcode lock, starting with the phone (key_autostart,
 * read by AutoStartReceiver), log out and delete account.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Public so that the reader of the flag uses the same key; renaming it here alone would make
	 * the two disagree.
	 */
	public static final String KEY_AUTOSTART = "key_autostart";

	/**
	 * Only the rows listed here get this activity as their click listener, so a row left out would
	 * not respond.
	 */
	private static final int[] ROWS = { R.id.rowAlert, R.id.rowTones, R.id.rowPrivacy, R.id.rowPasscode, R.id.rowAutoStart,
			R.id.rowLogout, R.id.rowDelete };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		setActionBarTitle(getString(R.string.more_settings_btn_text));
		actionbar.setDisplayHomeAsUpEnabled(true);
		for (int row : ROWS)
			findViewById(row).setOnClickListener(this);
		showAutoStart();
	}

	private void showAutoStart() {
		// A flag that was never written reads as false, so auto-start begins turned off.
		boolean on = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_AUTOSTART, false);
		((ImageView) findViewById(R.id.imgAutoStart)).setImageResource(on ? R.drawable.general_check_icon : R.drawable.general_uncheck_icon);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rowAutoStart) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the icon refresh below and any later read see the
			// new value.
			prefs.edit().putBoolean(KEY_AUTOSTART, !prefs.getBoolean(KEY_AUTOSTART, false)).commit();
			showAutoStart();
			return;
		}
		// Any id not matched falls through to DeleteAccountActivity. Only ROWS ids reach this line
		// and rowAutoStart returned above, so in practice that is rowDelete.
		Class<?> target = id == R.id.rowAlert ? AlertSettingActivity.class : id == R.id.rowTones ? TonesActivity.class
				: id == R.id.rowPrivacy ? PrivacyActivity.class : id == R.id.rowPasscode ? PasscodeActivity.class
						: id == R.id.rowLogout ? LogOutActivity.class : DeleteAccountActivity.class;
		startActivity(new Intent(this, target));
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
