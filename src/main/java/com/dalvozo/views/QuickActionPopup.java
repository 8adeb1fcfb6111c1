package com.dalvozo.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A drop-down list of actions under an anchor view; a tap reports the item's action id and
 * closes the list.
 */
public class QuickActionPopup {

	public interface OnActionItemClickListener {
		void onItemClick(QuickActionPopup source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout list;
	private final PopupWindow window;
	private OnActionItemClickListener itemClickListener;

	/** orientation: 1 lists the items top to bottom, 0 side by side. */
	public QuickActionPopup(Context context, int orientation) {
		this.context = context;
		list = new LinearLayout(context);
		list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		list.setBackgroundDrawable(new ColorDrawable(0xFF424242));
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final QuickActionItem item) {
		final int pos = list.getChildCount();
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(item.textColor);
		row.setTextSize(16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setCompoundDrawablePadding(pad);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(QuickActionPopup.this, pos, item.actionId);
				window.dismiss();
			}
		});
		list.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}

	/** The theme's backgrounds: the list's, and those of the arrow above and below it (this list draws no arrow). */
	public void setBackgroundDrawables(Drawable background, Drawable arrowUp, Drawable arrowDown) {
		if (background != null)
			list.setBackgroundDrawable(background);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
