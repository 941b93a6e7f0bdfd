package com.qq.buy.common.ui;

import android.view.MotionEvent;

/**
 * Scroll, touch and load-error events of a web view. l and t are the scroll offsets; the
 * To/Leave pairs fire when the view reaches or leaves that edge.
 */
public interface QQBuyWebViewListener {

	public void onScroll(int l, int t, int oldl, int oldt);

	public void onScrollToLeft(int l, int t);

	public void onScrollLeaveLeft(int l, int t);

	public void onScrollToRight(int l, int t);

	public void onScrollLeaveRight(int l, int t);

	public void onScrollToTop(int l, int t);

	public void onScrollLeaveTop(int l, int t);

	public void onScrollToBottom(int l, int t);

	public void onScrollLeaveBottom(int l, int t);

	public void onTouchEvent(MotionEvent event);

	public void onLoadError(Exception ex);
}
