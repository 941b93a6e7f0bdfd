/*
 * Implements every QQBuyWebViewListener callback as an empty method, so a listener can extend it
 * and override only the scroll, touch or load-error events it needs.
 */
package com.qq.buy.common.ui.adapter;

import android.view.MotionEvent;

import com.qq.buy.common.ui.QQBuyWebViewListener;

public class QQBuyWebViewListenerAdapter implements QQBuyWebViewListener{

	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
	}

	@Override
	public void onScrollToLeft(int l, int t) {
	}

	@Override
	public void onScrollLeaveLeft(int l, int t) {
	}

	@Override
	public void onScrollToRight(int l, int t) {
	}

	@Override
	public void onScrollLeaveRight(int l, int t) {
	}

	@Override
	public void onScrollToTop(int l, int t) {
	}

	@Override
	public void onScrollLeaveTop(int l, int t) {
	}

	@Override
	public void onScrollToBottom(int l, int t) {
	}

	@Override
	public void onScrollLeaveBottom(int l, int t) {
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}

	/**
	 * Load errors are ignored unless a subclass overrides this.
	 */
	@Override
	public void onLoadError(Exception ex) {
	}
}
