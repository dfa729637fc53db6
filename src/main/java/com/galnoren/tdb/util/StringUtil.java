package com.galnoren.tdb.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/** GB2312一级汉字（按拼音排序）各声母的起始编码 */
	private static final int[] GB_CODES = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1, 0xD7FA };
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	/**
	 * 不为null且不是空白
	 */
	public static boolean stringNotNull(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * 首字的拼音首字母（大写），英文字母取其大写，其他返回"#"
	 */
	public static String getFirstLetter(String str) {
		if (!stringNotNull(str)) return "#";
		char c = str.trim().charAt(0);
		if (c < 128) {
			return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
		}
		try {
			byte[] b = String.valueOf(c).getBytes("GB2312");
			if (b.length == 2) {
				int code = (b[0] & 0xff) << 8 | (b[1] & 0xff);
				for (int i = 0; i < LETTERS.length(); i++) {
					if (code >= GB_CODES[i] && code < GB_CODES[i + 1]) return LETTERS.substring(i, i + 1);
				}
			}
		} catch (Exception e) {
		}
		return "#";
	}
}
