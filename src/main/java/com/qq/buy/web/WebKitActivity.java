/*
 * Opens the intent's url in a JavaScript-enabled WebView whose CustomWebViewClient reports loads
 * back to this activity. After each finished or failed load, the activity re-reads the WebView
 * history to enable or disable the back and forward buttons.
 */
package com.qq.buy.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;

/**
 * 内嵌网页：在标题栏（extra "title"）下用 WebView 打开 extra "url"。
 * extra "show_action_bar" 为字符串 "true" 时显示底部的后退/前进/刷新工具栏，否则隐藏。
 */
public class WebKitActivity extends SubActivity implements OnPageLoadingListener, View.OnClickListener {
	private WebView webView;
	private View backBtn;
	private View forwardBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_webkit);
		initBackButton();

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		if (title != null) {
			topToolBarv2.setTitle(title);
		}

		webView = (WebView) findViewById(R.id.webView);
		// 开启Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		CustomWebViewClient client = new CustomWebViewClient();
		client.addOnPageLoadingListener(this);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new CustomWebChromeClient());

		View navigator = findViewById(R.id.web_navigator);
		// Only the string "true" shows the bar; a boolean extra makes getStringExtra return null
		// and hides it.
		if ("true".equals(intent.getStringExtra("show_action_bar"))) {
			navigator.setVisibility(View.VISIBLE);
			backBtn = findViewById(R.id.back_btn);
			forwardBtn = findViewById(R.id.forward_btn);
			backBtn.setOnClickListener(this);
			forwardBtn.setOnClickListener(this);
			findViewById(R.id.refresh_btn).setOnClickListener(this);
			// Before the first load there is no history, so both buttons start disabled.
			refreshNavigator();
		} else {
			navigator.setVisibility(View.GONE);
		}

		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// The guards cover taps that arrive before refreshNavigator has disabled a button.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.forward_btn:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.refresh_btn:
			webView.reload();
			break;
		}
	}

	/**
	 * 工具栏显示时，按 WebView 的历史设置后退、前进按钮是否可用。
	 */
	private void refreshNavigator() {
		// backBtn and forwardBtn are assigned together, and only when the bar is shown, so one
		// null check covers both.
		if (backBtn != null) {
			backBtn.setEnabled(webView.canGoBack());
			forwardBtn.setEnabled(webView.canGoForward());
		}
	}

	/**
	 * Nothing changes when a load starts; the history is read once the load ends.
	 */
	@Override
	public void onLoadingStarted(String url) {
	}

	@Override
	public void onLoadingSuccess(String url) {
		refreshNavigator();
	}

	@Override
	public void onLoadingFailed(String url, String description, int errorCode) {
		refreshNavigator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its parent before destroy() is called.
		if (webView != null) {
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}
			webView.destroy();
		}
	}
}
