/*
 * Subclasses the login SDK helper only to record initialization: isInit stays false until the SDK
 * calls OnInit, which sets it whatever the result code.
 */
package com.qq.buy.bean;

import android.content.Context;
import android.util.Log;

import oicq.wlogin_sdk.request.WtloginHelper;

/**
 * 类说明: WtloginHelper初始化
 *
 */
public class WtloginHelperAdapter extends WtloginHelper {
	private boolean isInit = false;

	public WtloginHelperAdapter(Context appContext) {
		super(appContext);
	}

	@Override
	public void OnInit(int result) {
		Log.d("WtloginHelperAdapter", "OnInit " + result);
		isInit = true;
	}

	public boolean isInit() {
		return isInit;
	}
}
