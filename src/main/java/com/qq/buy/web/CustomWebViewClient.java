package com.qq.buy.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports page loads to one OnPageLoadingListener. curUrl holds the url of the load in progress
 * and is null between loads, so a redirect inside one load reports a single start.
 */
public class CustomWebViewClient extends WebViewClient {
	protected String curUrl = null;
	protected OnPageLoadingListener mLoadingListener = null;

	public void addOnPageLoadingListener(OnPageLoadingListener listener) {
		mLoadingListener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (curUrl == null && mLoadingListener != null) {
			curUrl = url;
			mLoadingListener.onLoadingStarted(url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// After an error curUrl is already null, so a failed load reports no success.
		if (curUrl != null && mLoadingListener != null) {
			mLoadingListener.onLoadingSuccess(url);
		}
		curUrl = null;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		curUrl = null;
		if (mLoadingListener != null) {
			mLoadingListener.onLoadingFailed(failingUrl, description, errorCode);
		}
	}
}
