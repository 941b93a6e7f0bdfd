/*
 * Callback pair for login, with its account, nickname and keys, and for logout.
 */
package com.qq.buy.login;

public interface QQBuyLoginListener {
	public void onLogin(String account, String nickName, String uk, String mk);
	public void onLogout();
}
