/*
 * Receives the login, logout and exit broadcasts and forwards the first two to the single
 * registered QQBuyLoginListener; on exit, it finishes the receiving context when that context is
 * an Activity.
 */
package com.qq.buy.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QQLoginNotifyService extends BroadcastReceiver {
	private QQBuyLoginListener listener;
	
	public void setLoginListener(QQBuyLoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (action.equals(LoginConstants.ACTION_LOGIN)) { // 登录后通知
			String account = "";
			String nickName = "";
			String uk = "";
			String mk = "";
			if(intent != null) {
				// getStringExtra gives null for a missing extra, so the "" defaults above are
				// replaced and the listener may receive null.
				account = intent.getStringExtra(LoginConstants.INTENT_LOGIN_ACCOUNT);
				nickName = intent.getStringExtra(LoginConstants.INTENT_LOGIN_NICK_NAME);
				uk = intent.getStringExtra(LoginConstants.INTENT_LOGIN_UK);
				mk = intent.getStringExtra(LoginConstants.INTENT_LOGIN_MK);
			}
			// With no listener set, login and logout broadcasts are dropped.
			if (listener != null) {
				listener.onLogin(account, nickName, uk, mk);
			}
		} else if (action.equals(LoginConstants.ACTION_LOGOUT)) { // 登出
			if (listener != null) {
				listener.onLogout();
			}
		} else if(action.equals(LoginConstants.ACTION_EXIT)) {  //退出应用
			try{
				// Other context types are ignored, as is an Activity that is already finishing.
				if(context instanceof Activity) {
					Activity act = (Activity)context;
					if(!act.isFinishing()) {
						act.finish();
					}
				}
			}
			catch(Exception e) {
				Log.e("QQLoginNotifyService", " exit failure", e);
			}
		}
	}
}
