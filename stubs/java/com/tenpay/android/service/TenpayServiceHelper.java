// Stand-in for the payment service app and its helper (com.tenpay.android.service), which can't
// be had here. Written from its callers (tenpay.QQTenpayActivity, recharge.RechargeView).
// It answers UNPAID: the service counts as not installed, an install is declined (the cancel
// listener runs), and pay() posts status 66200003 (payment not made). Only a test's own call to
// setPaidForTest(true) makes it count as installed and answer paid; no start, setting or other
// class calls it.
package com.tenpay.android.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class TenpayServiceHelper {

	private static final String TAG = "TenpayServiceHelper";

	private static final String UNPAID = "{\"statusCode\":\"66200003\",\"info\":\"未支付\",\"result\":\"pay_result=-1\"}";

	private static final String PAID = "{\"statusCode\":\"0\",\"info\":\"支付成功\",\"result\":\"pay_result=0\"}";

	private static volatile boolean paidForTest = false;

	private boolean logEnabled = false;

	public TenpayServiceHelper(Context ctx) {
	}

	/**
	 * For tests only: true makes the service count as installed and answer paid. Tests that set
	 * it reset it to false.
	 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public boolean isTenpayServiceInstalled() {
		return paidForTest;
	}

	public boolean isTenpayServiceInstalled(int minVersion) {
		return paidForTest;
	}

	/**
	 * The service can't be installed here, so the install is declined: the listener's onCancel
	 * runs on the main thread.
	 */
	public boolean installTenpayService(final DialogInterface.OnCancelListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onCancel(null);
				}
			});
		}
		return false;
	}

	/**
	 * Posts the answer to handler as Message(what, String JSON with statusCode, info and result).
	 */
	public boolean pay(HashMap<String, String> params, Handler handler, int what) {
		String answer = paidForTest ? PAID : UNPAID;
		if (logEnabled) {
			Log.d(TAG, "pay " + params + " -> " + answer);
		}
		handler.sendMessage(handler.obtainMessage(what, answer));
		return true;
	}
}
