/*
 * A modal, title-less dialog on a transparent background whose only content is a ProgressBar
 * spinner. Because setCancelable(false) stops the back key from closing it, code must dismiss it.
 */
package com.dalvozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class CustomDialogView extends Dialog {

	public CustomDialogView(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
	
}
