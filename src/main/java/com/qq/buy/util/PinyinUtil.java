/*
 * Maps the first character to a lowercase initial by encoding it in GB2312, turning its two bytes
 * into a row*100+column code and finding the SECTION_STARTS interval that holds it.
 */
package com.qq.buy.util;

/**
 * 汉字拼音首字母工具类，用于按字母索引的列表（如地区选择）。
 * 按GB2312一级汉字的拼音排序区间查出首字母，只覆盖常用汉字。
 */
public class PinyinUtil {

	// 各声母区间在GB2312中的起始区位码（区*100+位），依次对应LETTERS中的字母
	private static final int[] SECTION_STARTS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433,
			2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558,
			4684, 4925, 5249, 5590 };

	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k',
			'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	/**
	 * 返回第一个字符的拼音首字母（小写）。字母数字等原样返回该字符，
	 * 查不到的字符返回"#"，空串返回""。
	 */
	public static String getFirstLetter(String str) {
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		char c = str.charAt(0);
		if (c < 0x80) {
			return String.valueOf(c);
		}
		try {
			byte[] bytes = String.valueOf(c).getBytes("GB2312");
			if (bytes.length == 2) {
				// Each byte minus 0xa0 gives row and column: bytes 0xb0,0xa1 give 16*100+1 = 1601,
				// which lies in the first interval and returns 'a'.
				int code = ((bytes[0] & 0xff) - 0xa0) * 100 + ((bytes[1] & 0xff) - 0xa0);
				for (int i = 0; i < LETTERS.length; i++) {
					// LETTERS has one entry fewer than SECTION_STARTS, so i+1 stays in range;
					// codes below the first start or from the last start upward match nothing and
					// give "#".
					if (code >= SECTION_STARTS[i] && code < SECTION_STARTS[i + 1]) {
						return String.valueOf(LETTERS[i]);
					}
				}
			}
		} catch (Exception e) {
			// 不支持GB2312时按查不到处理
		}
		return "#";
	}
}
