/*
 * Passes each touch event to the listener first, then dispatches it as usual. The listener sees
 * downs, moves and ups but cannot consume them, because the return value always comes from the
 * normal dispatch.
 */
package com.dalvozo.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A frame that reports each touch on its content (the map) to a listener before the content gets it. */
public class TouchableWrapper extends FrameLayout {

	public interface OnTouchListener {
		void onTouch(MotionEvent event);
	}

	private OnTouchListener listener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	/**
	 * A null listener turns the reporting off.
	 */
	public void setTouchListener(OnTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null)
			listener.onTouch(event);
		return super.dispatchTouchEvent(event);
	}
}
