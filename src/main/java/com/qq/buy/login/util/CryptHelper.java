package com.qq.buy.login.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存密码的加密和解密。
 * 
 * Scheme (the shop server replacement does the same): AES/ECB/PKCS5Padding; the 16-byte AES key
 * is the UTF-8 bytes of the key string, cut to 16 bytes or padded with zero bytes; the plain text
 * is UTF-8; the cipher text is standard Base64 (RFC 4648 alphabet with '=' padding, no line
 * breaks).
 */
public class CryptHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	static SecretKeySpec makeKey(String key) throws Exception {
		byte[] keyBytes = new byte[16];
		byte[] src = key.getBytes("UTF-8");
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
		return new SecretKeySpec(keyBytes, "AES");
	}

	public static String encrypt(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
		byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
		byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}
}
