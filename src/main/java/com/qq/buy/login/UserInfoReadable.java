/*
 * Read access to the current user's login state, number, avatar URL, nickname and keys.
 */
package com.qq.buy.login;

/**
 * 可读取用户信息接口
 * 
 */
public interface UserInfoReadable {
	public boolean isLogin();
	public String getQQNum();
	public String getUserImageUrl();
	public String getNickName();
	public String getUk();
	public String getMk();
}
