/*
 * Thin wrapper over android.util.Base64 that uses the same fixed flags in both directions.
 */
package com.qq.buy.util;

/**
 * Base64编解码。使用URL安全的字母表（'-'和'_'代替'+'和'/'），不加'='补位、不换行，
 * 编码结果可直接拼到URL参数中。
 */
public class Base64 {

	/**
	 * Example: bytes 0xFB 0xFF encode as "-_8" instead of the standard "+/8=".
	 */
	private static final int FLAGS = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
			| android.util.Base64.NO_PADDING;

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, FLAGS);
	}

	/**
	 * 解码，补位可有可无。非法输入抛出IllegalArgumentException。
	 */
	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, FLAGS);
	}
}
