/*
 * Null-tolerant string predicates and small edits, plus anchored regex checks for postcodes,
 * mobile numbers and fixed phones, each of which returns false for null.
 */
package com.qq.buy.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类。isBlank/isEmpty/trim等与commons-lang的同名方法含义相同，均可接受null。
 */
public class StringUtils {

	// 邮编：6位数字
	private static final Pattern POST_NUMBER = Pattern.compile("^\\d{6}$");

	// 手机号：1开头的11位数字
	private static final Pattern MOBILE_NUMBER = Pattern.compile("^1\\d{10}$");

	// 固定电话：可带区号和分机号，如 010-12345678、075512345678、12345678-123
	private static final Pattern FIXED_PHONE = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");

	/**
	 * null、空串或只含空白字符时为true。
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// Character.isWhitespace does not count the no-break space U+00A0, so a string made
			// only of those is not blank.
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * null或空串时为true，空白字符不算空。
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 去掉首尾空白，null返回null。
	 */
	public static String trim(String str) {
		// String.trim removes every char up to U+0020, control characters included, which is not
		// the same set isBlank tests.
		return str == null ? null : str.trim();
	}

	/**
	 * 反复去掉结尾处stripChars中的任意字符。stripChars为null时去掉结尾空白。
	 * 如 stripEnd("abc<br/>", "<br/>") 得到 "abc"。
	 */
	public static String stripEnd(String str, String stripChars) {
		if (isEmpty(str)) {
			return str;
		}
		int end = str.length();
		if (stripChars == null) {
			while (end > 0 && Character.isWhitespace(str.charAt(end - 1))) {
				end--;
			}
		} else if (stripChars.length() == 0) {
			return str;
		} else {
			// stripChars is a set of single characters, not a suffix: stripEnd("verb<br/>",
			// "<br/>") removes "<br/>" and then the b and r of "verb", giving "ve".
			while (end > 0 && stripChars.indexOf(str.charAt(end - 1)) >= 0) {
				end--;
			}
		}
		return str.substring(0, end);
	}

	/**
	 * 非空且全部为数字时为true。
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// Character.isDigit also accepts non-ASCII digits such as full-width ones, while a
			// sign or decimal point makes the result false.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * str为null或空串时返回defaultStr。
	 */
	public static String defaultIfEmpty(String str, String defaultStr) {
		return isEmpty(str) ? defaultStr : str;
	}

	/**
	 * 用数字填充格式串中的占位符，如 R.string.sold_num。
	 */
	public static String formatString(String format, int num) {
		// String.format uses the default locale; a null format throws.
		return String.format(format, num);
	}

	/**
	 * 是否为邮编
	 */
	public static boolean isPostNumber(String str) {
		return str != null && POST_NUMBER.matcher(str).matches();
	}

	/**
	 * 是否为手机号码
	 */
	public static boolean isMobileNumber(String str) {
		// Only the leading 1 and the length are checked, so "12345678901" also passes.
		return str != null && MOBILE_NUMBER.matcher(str).matches();
	}

	/**
	 * 是否为固定电话
	 */
	public static boolean isFixedPhone(String str) {
		return str != null && FIXED_PHONE.matcher(str).matches();
	}
}
