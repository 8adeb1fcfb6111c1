/*
 * A FrameLayout with only the two-argument constructor that layout inflation calls; it adds no
 * behavior of its own.
 */
package com.dalvozo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The filterable list view of chats that some screens keep a field for. */
public class ChatListFilterView extends FrameLayout {

	public ChatListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
