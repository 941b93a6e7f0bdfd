/*
 * Shows a Tenpay web payment page in a WebView and ends as soon as navigation reaches a URL that
 * starts with successUrl. preCheck reads the title, url, successUrl, optional forward target and
 * entry type from the launching intent, and the activity closes at once if they are unusable.
 * TenpayWebViewClient watches page starts, load errors and redirects for the success prefix and
 * then calls setPayResult. setPayResult either forwards to another activity with a result flag or
 * token added, or returns RESULT_OK or RESULT_CANCELED to the caller. Confirming the back-key
 * dialog ends the payment as failed.
 */
package com.qq.buy.tenpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.common.NetworkFailActivity;
import com.qq.buy.common.NetworkUnavailableActivity;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.web.CustomWebViewClient;
import com.qq.buy.web.OnPageLoadingListener;

import java.net.URLDecoder;

public class TenpayWebActivity extends SubActivity implements OnPageLoadingListener,DialogInterface.OnCancelListener,
View.OnKeyListener, DialogInterface.OnClickListener{
	private WebView webView;
	private String title = "";
	private String url = "";
	private String successUrl = "";
	private static final String tag = "TenpayWebActivity";
	/**
	 * The launching intent, kept so its extras can be forwarded after payment and handed to the
	 * network error screens.
	 */
	private Intent intent = null;
	/**
	 * Class name of the activity to start after payment; when it is null, the result goes back to
	 * the caller instead.
	 */
	private String targetClassName=null;
	private int fromType=0;//0是订单填写页进入，1是订单确认页进入
	
	public static final String TENPAY_RESULT = "tenpay_result";
	public static final String FORWARD_ACTIVITY = "forward_activity";
	public static final String FROM_TYPE = "from_type";
	public static final String TENPAY_TOKEN = "tenpay_token";
	public static final String TENPAY_RESULT_SUCCESS = "1";
	public static final String TENPAY_RESULT_FAIL = "0";
	
	/**
	 * Returns true only when url is a valid URL and both title and successUrl are non-blank.
	 */
	public boolean preCheck() {
		intent = getIntent();
		if (intent != null) {
			title= intent.getStringExtra("title");
			if(title!=null)
			{
				title = URLDecoder.decode(title);
			}
			url = intent.getStringExtra("url");
			successUrl=intent.getStringExtra("successUrl");
			targetClassName = intent.getStringExtra(FORWARD_ACTIVITY);
			fromType = intent.getIntExtra(FROM_TYPE,0);
		}
		
		return URLUtil.isValidUrl(url)&&StringUtils.isNotBlank(title)&&StringUtils.isNotBlank(successUrl);
	}
	private void goBack()
	{
		// Steps back through the WebView history when it can, and finishes when there is no
		// history or no WebView has been created yet.
		if(webView==null)
		{
			finish();
		}
		else 
		{
			if(webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				finish();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On bad input the WebView does not exist yet, so goBack simply finishes.
		if (!preCheck()) {
			goBack();
		}else {
			init();
		}
	}


	@Override
	protected boolean isSupportMenu() {
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume: without a network the activity is replaced by
		// NetworkUnavailableActivity, which receives the original launching intent under
		// INTENT_KEY.
		if(!SysUtil.isNetworkAvaliable(this)){
			Intent newIntent = new Intent();
			newIntent.setClass(this, NetworkUnavailableActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("INTENT_KEY", intent);
			newIntent.putExtras(bundle);
			this.finish();
			this.startActivity(newIntent);
		}
	}


	/**
	 * Order matters: setUpViews must create webView before setUpListeners configures it and loads
	 * url.
	 */
	private void init() {
		setUpViews();
		setUpListeners();
		Log.d(tag, "title:" + title + " url：" + url);
	}
	
	/**
	 * Runs once: a page that is already finishing has delivered its result. Always finishes. With
	 * a forward activity, the launching extras are passed on plus either the token (fromType 1) or
	 * the result flag "1" or "0". Otherwise the result goes back to the caller.
	 */
	protected void setPayResult(boolean success,String token)
	{
		if (isFinishing())
			return;
		if(targetClassName!=null)
		{
			final Intent intent = new Intent();
			intent.setClassName(this, targetClassName);
			Bundle bundle;
			if(this.intent!=null)
			{
				// The launching extras are reused, so the target receives every extra this
				// activity was started with, plus one result key.
				bundle = this.intent.getExtras();
			}
			else
			{
				bundle = new Bundle();
			}
			// Entry type 1 gets the callback token; any other value gets the result flag.
			if(fromType==1)
			{
				bundle.putString(TENPAY_TOKEN, token);
			}
			else
			{
				bundle.putString(TENPAY_RESULT, success?TENPAY_RESULT_SUCCESS:TENPAY_RESULT_FAIL);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			
		}
		else
		{
			if(success)
			{
				setResult(RESULT_OK);
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
				
		}
		finish();
	}
	
	private void setUpViews() {
		setContentView(R.layout.navigation_webview);
		// web页
		webView = (WebView) this.findViewById(R.id.webView);
		topToolBarv2 = (V2TopToolBar) findViewById(R.id.topbar);
		if (title != null)
		{
			topToolBarv2.setTitle(title);
		}
	}

	/**
	 * The client is attached before loadUrl so that even the first page load goes through the
	 * success-URL checks and the loading callbacks.
	 */
	private void setUpListeners() {
		initBackButton();
		webView.setOnKeyListener(this);
		// 开启Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置滚动条样式
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// 获取焦点
		webView.requestFocus();

		TenpayWebViewClient customWebViewClient = new TenpayWebViewClient();
		customWebViewClient.addOnPageLoadingListener(this);
		webView.setWebViewClient(customWebViewClient);
		webView.loadUrl(url);
	}

	
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		// The view is detached from its parent before destroy is called on it.
		if (webView != null) {
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}
		}

		if (webView != null) {
			webView.destroy();
		}
	}
	
	private String getTokenFromCallbackUrl(final String url)
	{
		String token="";
		if(!StringUtils.isBlank(url))
		{
			int index=url.indexOf("?token=");
			if(index<successUrl.length()){ //不是后来的URL
				return "";
			}
			token = url.substring(index + 1);
			if (token.length() <= "token=".length()) {
				token = "";
			} else {
				token = token.substring("token=".length());
			}
		}
		return token;
	}

	@Override
	public void onLoadingStarted(String url) {
		Log.d(tag, "START downloading page - " + url);
		// A progress dialog is shown on each page start; both success and failure try to dismiss
		// dialog 0 and only log the error if that fails.
		showProgressDialog(this, true);
	}

	@Override
	public void onLoadingSuccess(String url) {
		Log.d(tag, "FINISH downloaded page - " + url);
		try {
			dismissDialog(0);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onLoadingFailed(String url, String description, int errorCode) {
		Log.d(tag, "[errCode = " + errorCode + " ] " + description + " - "
				+ url);
		try {
			dismissDialog(0);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		// The original intent goes to NetworkFailActivity under intent_intent_key, and this
		// activity is not finished here.
		Intent failIntent = new Intent(this, NetworkFailActivity.class);
		failIntent.putExtra("intent_intent_key", intent);
		this.startActivity(failIntent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog that uses this listener stops the current page load.
		webView.stopLoading();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed, to ask for confirmation; its ACTION_UP and
		// every other key return false.
		boolean ret = false;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN: {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// 提示确认退出
				String title =  getText(R.string.exit_title).toString();
				String msg =  getText(R.string.exit_tenpay_activity).toString();
				String ok = getText(R.string.ok).toString();
				String cancel = getText(R.string.cancel).toString();
				showYesNoDialog(title, msg, ok, cancel, this, null);
				ret = true;
				break;
			}
			break;
		}
		case KeyEvent.ACTION_UP:
			break;
		default:
		}
		return ret;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Confirming ends the payment as failed: with a forward target this sends result "0", or
		// an empty token for entry type 1. The dialog is dismissed whichever button was pressed.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			//点击确认退出支付
			setPayResult(false,"");
		}
		dialog.dismiss();
	}

	/**
	 * The success check runs in onPageStarted, onReceivedError and shouldOverrideUrlLoading, so
	 * the result is caught however the success URL is reached. After the first hit, the
	 * isFinishing guard in setPayResult turns later calls into no-ops.
	 */
	class TenpayWebViewClient extends CustomWebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (url.startsWith(successUrl)) {
				//说明是支付完成
				if(fromType==1)
				{
					//说明是从确认订单页进入的
					String token=getTokenFromCallbackUrl(url);
					Log.d(tag, "onPageStarted - token received");
					setPayResult(true,token);
				}
				else
				{
					setPayResult(true,"");
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			//有时候在跳转页面时失败，我们应拦截此错误，依据failingUrl看是否需要打成关闭
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load of the success URL still counts as a successful payment, because only
			// the URL prefix is checked.
			if (failingUrl.startsWith(successUrl)) {
				if(fromType==1)
				{
					//说明是从确认订单页进入的
					String token=getTokenFromCallbackUrl(failingUrl);
					Log.d(tag, "onReceivedError - token received");
					setPayResult(true,token);
				}
				else
				{
					setPayResult(true,"");
				}
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Pages with certificate errors are never loaded.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			if (URLUtil.isValidUrl(url)) {
				// curUrl and mLoadingListener are inherited; the first valid URL seen while curUrl
				// is null is recorded and reported as a load start.
				if(curUrl==null && mLoadingListener!=null){
					curUrl=url;
					mLoadingListener.onLoadingStarted(url);
				}
				if (url.startsWith(successUrl)) {
					if(fromType==1)
					{
						//说明是从确认订单页进入的
						String token=getTokenFromCallbackUrl(url);
						Log.d(tag, "shouldOverrideUrlLoading - token received");
						setPayResult(true,token);
					}
					else
					{
						setPayResult(true,"");
					}
				}
				else
				{
					// Other valid URLs load in this same WebView. The method returns true for
					// every URL, so the WebView never handles a link by itself, and an invalid URL
					// only shows a toast.
					view.loadUrl(url);
				}
				ret = true;
			} else {
				Toast.makeText(view.getContext(), R.string.invalid_url, 2000).show();
				ret = true;
			}
			
			return ret;
		}
	}
}
