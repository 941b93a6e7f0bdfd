/*
 * Mutable state of the current app login: the flag is 0 when logged out and 1 when logged in,
 * alongside names, keys and the remember and auto-login options.
 */
package com.qq.buy.bean;

public class QQBuyUserBean {
    public static final int DEFAULT_RETURN_CODE = -1;
	public int flag = 0; //0 表示未登录，1表示已登录
	public String userName = "";
	public String nickName = "";
	public String lskey = "";
	public String mobileKey = "";
	public int isRember = 0;
	public int isAuto = 0;
	public String pwd = "";
	public long startTime = 0;
	public int retCode = DEFAULT_RETURN_CODE;
	
	/**
	 * Returns every field to logged-out defaults, except that retCode becomes 0.
	 */
	public void clear(){
		flag = 0;
		userName = "";
		nickName = "";
		lskey = "";
		mobileKey = "";
		isRember = 0;
		isAuto = 0;
		pwd = "";
		startTime = 0;
		retCode = 0;
	}
	
}
