/*
 * Shows fixed promotion text with the action button hidden. On opening it stores 1 under
 * PROMOTION_SEEN, which clears the promotion mark.
 */
package com.dalvozo.ui.promotion;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.ui.BaseActivity;

/** The promotions; opening them clears the More tab's promotion mark. */
public class PromotionMainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.more_promotion_btn_title));
		actionbar.setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.txtInfo)).setText(R.string.promotion_info);
		findViewById(R.id.btnAction).setVisibility(View.GONE);
		// Written on every opening, and always with 1, so nothing here ever resets the mark.
		mPref.putInt(GlobalConstrants.PROMOTION_SEEN, 1);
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
