/*
 * Builds Base64-encoded login-state strings of the form uin=<account>&lskey=<credential>&type=<n>,
 * with type 1 for lskey, 2 for skey and 4 for sid, and decodes such strings back to bytes.
 */
package com.qq.buy.util;

/**
 * 用户登录态编码工具类。
 */
public class LoginTokeUtil {

    /**
     * 将账号、登录凭证和登录类型拼接后进行Base64编码。
     */
    private static String encode(String uin, String token, int type) {
    	String loginToken = "uin=" + uin + "&lskey=" + token + "&type=" + type;
        // getBytes uses the platform default charset, so non-ASCII characters may encode
        // differently from one device to another.
        return Base64.encode(loginToken.getBytes());
    }
    
    public static String encodeSkey(String uin, String skey) {
    	//登录类型：1. QQ_LOGIN_TYPE 2. SKEY_LOGIN_TYPE 4. SID_LOGIN_TYPE
    	int type = 2;
    	return encode(uin, skey, type);
    }

    /**
     * 
     * @param uin 当前用户的QQ账号
     * @param lskey 当前账号的登录lskey
     * @param skey 未使用
     * @return Base64编码后的登录态
     */
    public static String encode(String uin, String lskey, String skey) {
    	// Builds the same string as the private encode with type 1; the skey argument is not used.
    	int type = 1;
    	String loginToken = "uin=" + uin + "&lskey=" + lskey + "&type=" + type;
        return Base64.encode(loginToken.getBytes());
    }
    
    public static String encodeSid(String uin, String sid) {
    	//登录类型：1. QQ_LOGIN_TYPE 2. SKEY_LOGIN_TYPE 4. SID_LOGIN_TYPE
    	int type = 4;
    	return encode(uin, sid, type);
    }
    
    public static byte[] decode(String res) {
        return Base64.decode(res);
    }
}
