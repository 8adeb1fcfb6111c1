package com.dalvozo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The app's image view (a country flag where the VoIP screens show one). */
public class PicaImageView extends ImageView {

	public PicaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
