/*
 * Of the three callbacks, a load that hits an error ends in onLoadingFailed and never in
 * onLoadingSuccess.
 */
package com.qq.buy.web;

/**
 * 页面加载状态回调，由 CustomWebViewClient 通知。
 */
public interface OnPageLoadingListener {
	public void onLoadingStarted(String url);

	public void onLoadingSuccess(String url);

	public void onLoadingFailed(String url, String description, int errorCode);
}
