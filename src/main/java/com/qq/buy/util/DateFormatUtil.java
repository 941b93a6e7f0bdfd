/*
 * Converts epoch milliseconds to and from HTTP date strings and 16-digit hex strings, and formats
 * them with a given pattern.
 */
package com.qq.buy.util;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间格式转换工具类。
 */
public class DateFormatUtil {

	// HTTP头（Last-Modified / If-Modified-Since）使用的时间格式，如 "Sun, 06 Nov 1994 08:49:37 GMT"
	private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/**
	 * A new SimpleDateFormat is made on each call because instances are not thread-safe. The US
	 * locale and the GMT zone keep day names, month names and hours the same on every device.
	 */
	private static SimpleDateFormat getHttpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/**
	 * HTTP时间串转为毫秒数，无法解析时返回0。
	 */
	public static long CST2L(String time) {
		if (time == null) {
			return 0;
		}
		try {
			// trim allows spaces around a header value; any parse error gives 0.
			return getHttpDateFormat().parse(time.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 毫秒数转为HTTP时间串（精确到秒），可作为If-Modified-Since发出。
	 */
	public static String L2CST(long time) {
		return getHttpDateFormat().format(new Date(time));
	}

	/**
	 * 转为16位十六进制串，不足前面补0。
	 */
	public static String Long2HexStr(long value) {
		// Example: 255 gives "ff", padded to "00000000000000ff". A negative value already has 16
		// digits, e.g. -1 gives "ffffffffffffffff".
		String hex = Long.toHexString(value);
		StringBuilder sb = new StringBuilder(16);
		for (int i = hex.length(); i < 16; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * Long2HexStr的逆转换，无法解析时返回0。
	 */
	public static long hexStr2Long(String hex) {
		try {
			// BigInteger accepts all 16 digits and longValue keeps the low 64 bits, so
			// "ffffffffffffffff" comes back as -1. A null or non-hex string gives 0.
			return new BigInteger(hex.trim(), 16).longValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 毫秒数按pattern格式化
	 */
	public static String getTime(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}
}
