/*
 * Shows a web page in a WebView and picks it from the message extra: "0" loads a bundled asset
 * page with a titled toolbar and a JavaScript bridge, and any other value loads the remote mall
 * page with the toolbar hidden. The WebViewClient sends each tapped link to a native activity, an
 * outside viewer or this same WebView. The back key walks the WebView's history before it leaves
 * the activity.
 */
package com.qq.buy.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.web.CustomWebChromeClient;

public class QianlonchenActivityH5Test extends Activity {
	private WebView mWebView;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qianlonchentest2_layout);

		Intent intent = getIntent();
		String message = intent
				.getStringExtra(QianlonchenActivityTest.EXTRA_MESSAGE);

		Init(message);

	}

	private void Init(String message) {
		V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
		String urlStr = "http://m.mall.example";
		if (message.equals("0")) {
			urlStr = "file:///android_asset/test/qianlonchenTest.html";
			topbar.setTitle(message + urlStr);
		} else {
			topbar.setVisibility(View.GONE);
		}
		mWebView = (WebView) findViewById(R.id.webview);
		final boolean localPage = message.equals("0");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL containing "Activity" opens the native message screen instead of
				// navigating, and on the local page other non-asset links go to an outside viewer.
				// Every branch returns true, so the WebView never loads the URL by itself.
				if (url.indexOf("Activity") > -1) {
					Intent intent = new Intent(QianlonchenActivityH5Test.this,
							QianlonchenActivityTestShowMsg.class);
					String message = "H5界面点击打开";
					intent.putExtra(QianlonchenActivityTest.EXTRA_MESSAGE,
							message);
					startActivity(intent);
				} else if (localPage
						&& !url.startsWith("file:///android_asset/")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.d("QianlonchenActivityH5Test", "onReceivedError - token: "
						+ failingUrl);
				Toast.makeText(QianlonchenActivityH5Test.this,
						"Oh no! " + description, 2000).show();
			}
		});
		mWebView.loadUrl(urlStr);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings s = mWebView.getSettings();
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		s.setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		if (localPage) {
			mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
		}
	}

	/** Define Interface */
	final class DemoJavaScriptInterface {
		public void clickOnAndroid() {
			// Bridge calls come in off the UI thread, so the WebView call is posted to the
			// main-thread handler; for a device model X the page runs
			// javascript:showPhoneInfo('X').
			QianlonchenActivityH5Test.this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					String phoneMod = Build.MODEL;
					QianlonchenActivityH5Test.this.mWebView
							.loadUrl("javascript:showPhoneInfo('" + phoneMod
									+ "')");
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHanded = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.mWebView.canGoBack()) {
				this.mWebView.goBack();
				bHanded = true;
			}
			break;
		}
		// With history, back goes back one page and consumes the key; without it, the default
		// handling runs.
		return bHanded ? true : super.onKeyDown(keyCode, event);
	}
}
