/*
 * Serves SpinnerNavItem entries to the action bar as plain TextViews, both for the bar itself and
 * for its drop-down. setSelIndex stores the chosen position and calls notifyDataSetChanged, so the
 * rows are rebuilt and the row at that position swaps its icon for selIcon.
 */
package com.dalvozo.actionbar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvozo.actionbar.model.SpinnerNavItem;

import java.util.ArrayList;

/**
 * The action bar's list navigation: the chosen entry shows on the bar, and the drop-down marks it
 * with its chosen icon.
 */
public class TitleNavigationAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<SpinnerNavItem> items;
	/**
	 * The default is 0, so the first entry shows its chosen icon until setSelIndex is called.
	 */
	private int selIndex;

	public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setSelIndex(int index) {
		selIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SpinnerNavItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private TextView row(int position, View convertView, int textColor) {
		// convertView is reused only when it is a TextView; anything else is replaced by a new
		// one. Every property is set again below, so a recycled row carries nothing over from its
		// earlier position.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		SpinnerNavItem item = items.get(position);
		// This is 8dp in pixels. On a density-2.0 screen pad is 16, giving 16 on the top, bottom
		// and left and 32 on the right.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextSize(16);
		row.setTextColor(textColor);
		row.setCompoundDrawablePadding(pad);
		// The icon sits on the left only, and position == selIndex picks selIcon over icon.
		row.setCompoundDrawablesWithIntrinsicBounds(position == selIndex ? item.selIcon : item.icon, 0, 0, 0);
		row.setText(item.title);
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return row(position, convertView, Color.WHITE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView row = row(position, convertView, Color.WHITE);
		// The row is the same white-text row as the bar view, with an opaque dark grey background
		// added.
		row.setBackgroundColor(0xFF424242);
		return row;
	}
}
