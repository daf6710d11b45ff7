package com.cn.ralrivia.commonutils;

public class StringUtils {

	public static boolean isEmpty(String text) {
		// Only null and "" count as empty; " " does not.
		return text == null || text.length() == 0;
	}

	/**
	 * Whether text is an optional minus sign followed by one or more decimal digits.
	 */
	public static boolean isInteger(String text) {
		// No range check: "-12" and "99999999999" pass, while "+5", "1.0" and "" do not.
		return text != null && text.matches("-?\\d+");
	}
}
