/*
 * Checks phone-number format with one precompiled pattern. For example, any 11 digits starting 12
 * fail the second-digit rule.
 */
package com.caltevo.haieryl.common.utils;

import java.util.regex.Pattern;

public class Utils {

	/** 大陆手机号:1开头,第二位3-9,共11位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 验证手机号格式
	 */
	public static boolean isMobileNO(String mobiles) {
		return MOBILE.matcher(mobiles).matches();
	}
}
