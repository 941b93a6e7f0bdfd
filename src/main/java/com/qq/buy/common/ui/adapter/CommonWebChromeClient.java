/*
 * Bridges JavaScript alert, confirm and prompt calls from a WebView to native dialogs built on the
 * given activity. Protected hooks let subclasses react to each button. Alerts whose message starts
 * with "hack:" and a method name go to processHackMethod instead of a dialog. The alert result is
 * confirmed as soon as the dialog is shown, while confirm and prompt results are left to the
 * button hooks. Prompts are only handled when buildPromptView returns a view, and alert and
 * confirm dialogs share a settable title.
 */
package com.qq.buy.common.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CommonWebChromeClient extends WebChromeClient {
	
	/**
	 * Context for every AlertDialog this client builds, so it must be an activity that can show
	 * windows.
	 */
	private Activity activity;

	public CommonWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, final String url, final String message, final android.webkit.JsResult result) {
		try {
			// A handled hack message shows no dialog, but the finally block still confirms the
			// result.
			if (handleForHack(view, url, message)) {
				return true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(this.getDialogTitle());
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonWebChromeClient.this.doPositiveAlert(url, message, result);
				}
			});
			// Back and outside taps do not close the dialog, so the OK button is the only way out
			// of it.
			builder.setCancelable(false);
			builder.create();
			builder.show();
		} finally {
			// Runs on every path, even if building the dialog throws, so the page's alert call
			// returns without waiting for the user. doPositiveAlert therefore gets a result that
			// is already confirmed.
			result.confirm();
		}
		return true;
	}

	/**
	 * Returns true only for the form "hack:<name>:<text>" with a non-empty name. Example:
	 * "hack:query: key: world" gives name "query" and text " key: world", keeping the leading
	 * space because only the name is trimmed. "hack::x" has its colon at index 0, so it falls
	 * through to a normal dialog.
	 */
	protected boolean handleForHack(WebView view, String url, String message) {
		boolean hackFlag = false;
		if (message.startsWith("hack:")) {
			String msg = message.substring("hack:".length());
			int idx = msg.indexOf(":");
			if (idx > 0) {
				// just for end user style hack, like
				// "hack:query: key: world"
				String methodName = msg.substring(0, idx).trim();
				String actualMsg = msg.substring(idx + 1);
				this.processHackMethod(methodName, actualMsg);
				hackFlag = true;
			}
		}
		return hackFlag;
	}

	/**
	 * Hook for hack messages; it does nothing unless overridden.
	 */
	protected void processHackMethod(String methodName, String actualMsg) {
	}

	/**
	 * Called when the alert's OK is pressed, after onJsAlert has already confirmed result.
	 */
	protected void doPositiveAlert(String url, String message, android.webkit.JsResult result) {
	}
	
	@Override
	public boolean onJsConfirm(WebView view, final String url, final String message, final android.webkit.JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(this.getDialogTitle());
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonWebChromeClient.this.doPositiveConfirm(url, message, result);
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonWebChromeClient.this.doNeutralConfirm(url, message, result);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonWebChromeClient.this.doNegativeConfirm(url, message, result);
			}
		});
		// Back and outside taps do not close the dialog, so result goes only to whichever of the
		// three button hooks runs.
		builder.setCancelable(false);
		builder.create();
		builder.show();
		return true;
	}

	/**
	 * The base versions of the three confirm hooks neither confirm nor cancel result.
	 */
	protected void doPositiveConfirm(String url, String message, android.webkit.JsResult result) {
	}

	protected void doNeutralConfirm(String url, String message, android.webkit.JsResult result) {
	}

	protected void doNegativeConfirm(String url, String message, android.webkit.JsResult result) {
	}
	
	@Override
	public boolean onJsPrompt(WebView view, final String url,
			final String message, final String defaultValue,
			final JsPromptResult result) {
		View promptView = buildPromptView();
		// Returning false hands the prompt back to the WebView's default handling.
		if (promptView == null) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("带输入的对话框 ");
		builder.setView(promptView);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonWebChromeClient.this.doPositivePrompt(url,
								message, defaultValue, result);
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonWebChromeClient.this.doNegativePrompt(url,
								message, defaultValue, result);
					}
				});
		// This dialog stays cancelable, so back or an outside tap routes result to doCancelPrompt.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CommonWebChromeClient.this.doCancelPrompt(url, message,
						defaultValue, result);
			}
		});
		builder.create();
		builder.show();
		return true;
	}	
	
	/**
	 * The base version leaves result unanswered.
	 */
	protected void doPositivePrompt(String url, String message, String defaultValue, JsPromptResult result)
	{
	}
	
	protected void doNegativePrompt(String url, String message, String defaultValue, JsPromptResult result)
	{
		result.cancel();
	}		
	
	protected void doCancelPrompt(String url, String message, String defaultValue, JsPromptResult result)
	{
		result.cancel();
	}	
	
	/**
	 * Returning null, as the base version does, turns prompt handling off in onJsPrompt.
	 */
	protected View buildPromptView()
	{
		return null;
	}
	
	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Read each time an alert or confirm dialog is built, so a change made through setDialogTitle
	 * affects later dialogs only.
	 */
	private String dialogTitle = "提示";
}
