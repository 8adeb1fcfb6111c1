package com.dalvozo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The tab bar over a ViewPager: one view per page (from the adapter, a ViewTabProvider), a tap
 * selects the page, and an indicator under the current tab follows the scrolling.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface ViewTabProvider {
		View getPageView(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicator = new Paint();
	private final Paint underline = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	private int currentPosition;
	private float currentOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicator.setColor(0xFF43A047);
		underline.setColor(0xFFBDBDBD);
	}

	public void setIndicatorColor(int color) {
		indicator.setColor(color);
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underline.setColor(color);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public View getTab(int position) {
		return tabsContainer.getChildAt(position);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				currentOffset = offset;
				invalidate();
				if (delegate != null)
					delegate.onPageScrolled(position, offset, offsetPixels);
			}

			public void onPageSelected(int position) {
				if (delegate != null)
					delegate.onPageSelected(position);
			}

			public void onPageScrollStateChanged(int state) {
				if (delegate != null)
					delegate.onPageScrollStateChanged(state);
			}
		});
		tabsContainer.removeAllViews();
		ViewTabProvider provider = (ViewTabProvider) pager.getAdapter();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = provider.getPageView(i);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = pager.getCurrentItem();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		float density = getResources().getDisplayMetrics().density;
		canvas.drawRect(0, height - density, tabsContainer.getWidth(), height, underline);
		View tab = getTab(currentPosition);
		if (tab == null)
			return;
		float left = tab.getLeft(), right = tab.getRight();
		View next = getTab(currentPosition + 1);
		if (next != null && currentOffset > 0) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		canvas.drawRect(left, height - 3 * density, right, height, indicator);
	}
}
