/*
 * Checks an 18-character ID number in a fixed order: length, 17 leading digits, a real birth date
 * not in the future, then the check character. The message for the first failing step is returned.
 */
package com.caltevo.haieryl.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号校验
 */
public class IDCard {

	/** 前17位的加权因子 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/** 加权和模11后对应的校验码 */
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * 校验身份证号
	 *
	 * @return 有效时返回"",否则返回错误信息
	 */
	public static String IDCardValidate(String IDStr) {
		if (IDStr.length() != 18) {
			return "身份证号码长度应该为18位。";
		}
		String ai = IDStr.substring(0, 17);
		if (!ai.matches("\\d{17}")) {
			return "身份证号码除最后一位外，都应为数字。";
		}
		// 出生日期
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		// Strict parsing rejects dates such as 19990230 instead of rolling them over into March.
		format.setLenient(false);
		Date birthday;
		try {
			birthday = format.parse(ai.substring(6, 14));
		} catch (ParseException e) {
			return "身份证生日无效。";
		}
		if (birthday.after(new Date())) {
			return "身份证生日不在有效范围。";
		}
		// 校验码
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (ai.charAt(i) - '0') * WEIGHTS[i];
		}
		// For example, a weighted sum of 100 gives 100 % 11 = 1, so the last character must be 0.
		char code = CHECK_CODES.charAt(sum % 11);
		// The character is uppercased so a lowercase x is accepted.
		if (Character.toUpperCase(IDStr.charAt(17)) != code) {
			return "身份证无效，不是合法的身份证号码。";
		}
		return "";
	}

	/**
	 * 从身份证号取出生日期
	 *
	 * @return yyyy-MM-dd
	 */
	public static String getBothByCardNum(String cardNum) {
		// Slices positions 6 to 13 with no checks: 19900101 there gives 1990-01-01. Input should
		// pass IDCardValidate first.
		return cardNum.substring(6, 10) + "-" + cardNum.substring(10, 12) + "-" + cardNum.substring(12, 14);
	}
}
