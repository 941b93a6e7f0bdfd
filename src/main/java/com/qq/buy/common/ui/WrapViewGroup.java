/*
 * Places children in left-to-right rows inside the padding and moves a child to a new row when it
 * would pass the right edge. onMeasure decides the row breaks and records firstOverflow. onLayout
 * must run after it and reads that field to hide the children past the limit. Both methods add a
 * child's margins to its measured size and use the same break rule, so the rows they produce
 * agree. Children that are GONE take no space in either pass.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的容器：子控件从左到右排列，一行放不下时换到下一行。
 * With a callback set, only two rows are kept: the index of the first child that does not fit
 * in them goes to addExtentView after layout (posted, so the callback may move children away),
 * and those children are not drawn until then. Without a callback the rows are unlimited.
 */
public class WrapViewGroup extends ViewGroup {
	private static final int MAX_LINES_WITH_CALLBACK = 2;

	private WrapViewGroupCallback callback;
	/** Index of the first child that does not fit, or -1. */
	private int firstOverflow = -1;

	public interface WrapViewGroupCallback {
		/**
		 * @param beginIndex 第一个放不下的子控件的下标
		 */
		public void addExtentView(int beginIndex);
	}

	public WrapViewGroup(Context context) {
		super(context);
	}

	public WrapViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(WrapViewGroupCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an UNSPECIFIED width there is no limit, so every child goes on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int lines = 1;
		int lineWidth = 0;
		int lineHeight = 0;
		int totalHeight = 0;
		int usedWidth = 0;
		// Cleared on each measure, so a later pass in which everything fits hides nothing.
		firstOverflow = -1;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child that starts a row is placed even if it alone is wider than maxWidth. For
			// example, with maxWidth 300 and widths 120, 120, 120, the third gives 360 > 300 and
			// starts row two.
			if (lineWidth > 0 && lineWidth + w > maxWidth) {
				// On reaching a third row, measuring stops. That child and every later child are
				// left out of the size and get the placeholder layout below.
				if (callback != null && lines == MAX_LINES_WITH_CALLBACK) {
					firstOverflow = i;
					break;
				}
				lines++;
				totalHeight += lineHeight;
				usedWidth = Math.max(usedWidth, lineWidth);
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += w;
			lineHeight = Math.max(lineHeight, h);
		}
		// The row still open when the loop ends is added here, because only a break adds the
		// finished row's height inside the loop.
		totalHeight += lineHeight;
		usedWidth = Math.max(usedWidth, lineWidth);
		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Overflow children get a zero-size frame, so nothing of them shows until the callback
			// deals with them.
			if (firstOverflow >= 0 && i >= firstOverflow) {
				child.layout(0, 0, 0, 0);
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// This is the same test as onMeasure, with x starting at the left padding, so rows
			// break at the same children when the final width matches the measured one.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			child.layout(x + lp.leftMargin, y + lp.topMargin,
					x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
			x += w;
			lineHeight = Math.max(lineHeight, h);
		}
		if (firstOverflow >= 0 && callback != null) {
			final int beginIndex = firstOverflow;
			post(new Runnable() {
				@Override
				public void run() {
					// The post runs after layout, so children may have been removed by then; the
					// index is checked before it is passed on.
					if (beginIndex < getChildCount()) {
						callback.addExtentView(beginIndex);
					}
				}
			});
		}
	}

	/**
	 * The casts to MarginLayoutParams in both passes rely on this check and on the generate
	 * methods below.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}
}
