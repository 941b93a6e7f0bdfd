package com.qq.buy.web;

import android.webkit.WebChromeClient;

/**
 * No-arg chrome client: JavaScript dialogs keep the WebView's own handling. The variant that
 * shows them as native dialogs needs an Activity: common.ui.adapter.CommonWebChromeClient.
 */
public class CustomWebChromeClient extends WebChromeClient {
}
