/*
 * Contract for screens that can start login, switch account or log out.
 */
package com.qq.buy.login;

/** 支持登录（启动登录界面） */
public interface LoginCapable {
	public void login();
	public void switchUser();
	public void logout();
}
