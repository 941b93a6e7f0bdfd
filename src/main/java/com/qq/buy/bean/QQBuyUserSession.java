/*
 * Reads a cached login state from the "com.qq.buy.user" shared preferences. Nickname, QQ number,
 * mobile key and avatar URL are copied into fields once, in the constructor, so an existing
 * instance does not see later preference changes. The token is not cached: getLoginToken rereads
 * the stored login time on each call and returns App.uk while that time is under seven days old.
 * Otherwise it clears the stored user data and returns "". isLogin goes through getLoginToken, so
 * a login check can itself clear the session.
 */
package com.qq.buy.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qq.buy.App;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.util.StringUtils;

import java.io.Serializable;

/**
 * 保存用户登录态<br/>
 * 相当于是用户登录态的缓存
 *
 */
public class QQBuyUserSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nickName = "";

	private String QQNumber = "";

	private String mk = "";

	private String imageUrl = "";

	public QQBuyUserSession(Context context) {
		SharedPreferences spRef = context.getSharedPreferences(
				"com.qq.buy.user", Context.MODE_PRIVATE);
		nickName = spRef.getString("qqbuy_login_nick_name", "");
		QQNumber = spRef.getString("f_qqbuy_login_name", "");
		mk = spRef.getString("qqbuy_login_mobileKey", "");

		// With no stored avatar URL, a default one is built from the QQ number, so an empty
		// QQNumber leaves empty path segments in it.
		String spImageUrl = spRef.getString("qqbuy_user_image", "");
		if (StringUtils.isNotEmpty(spImageUrl)) {
			imageUrl = spImageUrl;
		} else {
			imageUrl = "http://qlogo3.store.qq.com/qzone/"
					+ QQNumber + "/" + QQNumber + "/50";
		}
	}

	/**
	 * 用户的nickName,空字符串表示没有登录
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 用户的QQ号，空字符串表示没登录
	 */
	public String getUserQQNum() {
		return QQNumber;
	}

	/**
	 * 获取用户的登录token<br/>
	 * 获取token的时候会判断token是否过期,
	 * 如果过期了，会自动将用户登录信息删除
	 */
	public String getLoginToken(Context context) {
		String token = "";
		SharedPreferences spRef = context.getSharedPreferences(
				"com.qq.buy.user", Context.MODE_PRIVATE);

		String loginTimeString = spRef.getString(
				"qqbuy_login_time_2", "0");
		// A missing or unparsable time becomes 0, so now minus 0 is far above 604800000 ms (7 × 24
		// × 3600 × 1000) and the session counts as expired.
		long loginTime = parseLongStr(loginTimeString, 0);
		// 7天过期
		if (System.currentTimeMillis() - loginTime > 604800000L) {
			synchronized (QQBuyUserSession.class) {
				QQBuyLoginUtil.clearUserSP(context);// 触发清理数据
			}
		} else {
			token = App.uk;
		}
		return token;
	}

	/**
	 * 用户是否已经登录了
	 */
	public boolean isLogin(Context context) {
		return !StringUtils.isBlank(getLoginToken(context));
	}

	/**
	 * 获取手机版登录凭证
	 */
	public String getMoblieKey() {
		return mk;
	}

	/**
	 * 获取用户的头像链接
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 将字符串解析成长整型，解析失败返回0
	 */
	private long parseLongStr(String longStr, long defaultValue) {
		long val = 0;
		try {
			val = Long.parseLong(longStr);
		} catch (Exception e) {
			Log.e("QQBuyLogin", "FAIL to parse LoginTime. loginTime="
					+ longStr);
		}
		return val;
	}
}
