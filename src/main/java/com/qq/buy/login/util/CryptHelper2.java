package com.qq.buy.login.util;

/**
 * 跳转链接的解密（服务器下发的加密url）。
 * 
 * Scheme (the shop server replacement encrypts the same way): CryptHelper's scheme with the fixed
 * key {@value #KEY}, that is AES/ECB/PKCS5Padding, the key's UTF-8 bytes zero-padded to 16 bytes,
 * UTF-8 plain text, standard Base64 cipher text with '=' padding. The caller URL-decodes the
 * parameter first, so the server URL-encodes the Base64 text it puts in a jump string.
 */
public class CryptHelper2 {

	private static final String KEY = "QQBuyJumpUrlKey1";

	public static String decrypt(String data) throws Exception {
		return CryptHelper.decrypt(KEY, data);
	}
}
