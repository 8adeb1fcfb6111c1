/*
 * Builds a progress dialog on CustomDialogView whose content is a horizontal row of a spinner and
 * a white text line. The constructor assembles the row once, and afterwards setMessage changes
 * only the text.
 */
package com.dalvozo.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvozo.ui.CustomDialogView;

/**
 * The screens' progress dialog: CustomDialogView's borderless spinner, with a line of text
 * beside it.
 */
public class MainProgress extends CustomDialogView {

	/**
	 * Kept so that setMessage can change the text after the constructor has set the content.
	 */
	private final TextView message;

	public MainProgress(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(new ProgressBar(context));
		message = new TextView(context);
		message.setTextColor(Color.WHITE);
		// These are raw pixels, not dp. They keep the text 16 px away from the spinner and from
		// the edge.
		message.setPadding(16, 0, 16, 0);
		layout.addView(message);
		setContentView(layout);
	}

	public void setMessage(String text) {
		message.setText(text);
	}
}
