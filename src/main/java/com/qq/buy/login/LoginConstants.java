/*
 * Shared names for login preference keys, broadcast actions, the broadcast permission and the
 * extras carried by the login broadcast.
 */
package com.qq.buy.login;

public class LoginConstants {
	/**
	 * QQBuyLoginCallback writes the login account under this same literal key in the
	 * com.qq.buy.user file.
	 */
	public static final String QQBUY_LOGIN_NAME = "f_qqbuy_login_name";
	public static final String QQBUY_LOGIN_PWD = "f_qqbuy_login_pwd";
	public static final String QQBUY_LOGIN_IS_AUTO = "f_qqbuy_login_is_auto";
	public static final String QQBUY_LOGIN_IS_REM = "f_qqbuy_login_is_rem";
	public static final String ACTION_LOGIN = "com.qq.buy.login";
	public static final String ACTION_LOGOUT = "com.qq.buy.logout";
	public static final String ACTION_EXIT = "com.qq.buy.exit"; 
	/**
	 * QQBuyLoginCallback passes this to sendBroadcast, so only receivers holding this permission
	 * get the login intent.
	 */
	public static final String PERMISSION_LOGIN_BROADCAST = "com.qq.buy.permission.login";
	
	//交易接口登录需要的参数
	public static final String INTENT_LOGIN_ACCOUNT = "login_account";
	public static final String INTENT_LOGIN_NICK_NAME = "login_nick_name";
	public static final String INTENT_LOGIN_UK = "login_uk";
	public static final String INTENT_LOGIN_MK = "login_mk";
	
	public static final String DEFAULT_PASSWORD = "123456";
	
	public static final int MSG_DISMISS_PROGRESS = 0x0002;
}
