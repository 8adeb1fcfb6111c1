/*
 * Draws a view split down the middle into two coloured, labelled halves, and tells the listener
 * which half a touch was lifted on. onDraw and onTouchEvent both use the midpoint getWidth() / 2,
 * so the drawn halves and the hit areas always agree.
 */
package com.dalvozo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The incoming-call pad: the left half answers, the right half declines; a touch that ends on a
 * half (a tap, or a drag to it) gives that answer.
 */
public class GlowPadWrapper extends View {

	public interface AnswerListener {
		void onAnswer();

		void onDecline();

		void onText();
	}

	private final Paint answer = new Paint();
	private final Paint decline = new Paint();
	private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AnswerListener listener;

	public GlowPadWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		answer.setColor(0xFF2E7D32);
		decline.setColor(0xFFC62828);
		label.setColor(0xFFFFFFFF);
		label.setTextAlign(Paint.Align.CENTER);
		// The size is 20 scaled pixels, so the labels follow the user's font size setting.
		label.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setAnswerListener(AnswerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = getWidth() / 2f;
		canvas.drawRect(0, 0, half, getHeight(), answer);
		canvas.drawRect(half, 0, getWidth(), getHeight(), decline);
		// Each label is centred in its half, with x at a quarter and at three quarters of the
		// width and the baseline at mid-height.
		canvas.drawText(getContext().getString(com.dalvozo.R.string.answer), half / 2, getHeight() / 2f, label);
		canvas.drawText(getContext().getString(com.dalvozo.R.string.decline), half * 1.5f, getHeight() / 2f, label);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only where the finger lifts counts, not where it went down. With no listener set, the
		// touch is still consumed.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			if (event.getX() < getWidth() / 2f)
				listener.onAnswer();
			else
				listener.onDecline();
		}
		// Returning true claims the gesture, so the view keeps receiving the move and up events.
		return true;
	}
}
