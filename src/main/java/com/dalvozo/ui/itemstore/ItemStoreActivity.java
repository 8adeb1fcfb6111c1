/*
 * Queries the sticker provider for packs with state 1, ordered by show_order, and binds name and
 * scount into the two lines of a stock list row; the empty view shows when no pack matches. It
 * also copies the app's latest sticker and theme times into preferences, which marks the shop's
 * news as seen.
 */
package com.dalvozo.ui.itemstore;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.ui.BaseActivity;

/**
 * The sticker shop: the sticker packs the user has, with their size. Opening it marks the shop's
 * news as seen.
 */
public class ItemStoreActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		setActionBarTitle(getString(R.string.more_stickershop_btn_text));
		actionbar.setDisplayHomeAsUpEnabled(true);
		// SimpleCursorAdapter needs the _id column, which is why it is selected even though it is
		// not shown.
		Cursor packs = getContentResolver().query(Imps.Stickers.CONTENT_URI, new String[] { "_id", "name", "scount" }, "state=1",
				null, "show_order");
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.emptyView));
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, packs,
				new String[] { "name", "scount" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		mPref.putLong(GlobalConstrants.ITEM_STORE_STICKER_LAST_TIME, mApp.last_sticker_time);
		mPref.putLong(GlobalConstrants.ITEM_STORE_THEME_LAST_TIME, mApp.last_theme_time);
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
