/*
 * Holds one remembered login whose save-password and auto-login flags are stored as ints, 1 for on
 * and 0 for off. Both flags default to on, and records compare equal by account alone.
 */
package com.qq.buy.login;

/**
 * 登录记录，用于在登录界面显示登录过的帐号和密码
 * 
 */
public class LoginRecord {
	public String account;
	public String password;
	/** 是否保存密码 1表示保存密码，0表示不保存 **/
	public int savePassword;
	/** 是否自动登录 1表示自动登录，0表示不自动登录 **/
	public int autoLogin;

	public LoginRecord() {
		account = "";
		password = "";
		savePassword = 1;
		autoLogin = 1;
	}

	public boolean savePassword() {
		return savePassword != 0;
	}

	public boolean autoLogin() {
		return autoLogin != 0;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin ? 1 : 0;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword ? 1 : 0;
	}

	/**
	 * 判断登录记录的帐号是否相等
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof LoginRecord) {
			// 判断帐号是否相等
			LoginRecord lr = (LoginRecord) o;
			// account must be non-null, both here and in hashCode, since each calls it directly.
			return account.equals(lr.account);
		}

		// For any other type this is an identity comparison, which is false.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return account.hashCode();
	}

	@Override
	public String toString() {
		return "LoginRecord [account=" + account + ", password=" + password
				+ "]";
	}
}
