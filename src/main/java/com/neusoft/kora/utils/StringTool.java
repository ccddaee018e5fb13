/*
 * Static regex checks for phone and ID numbers, plus distance formatting; a null input fails both
 * checks.
 */
package com.neusoft.kora.utils;

import java.util.regex.Pattern;

/**
 * 字符串校验与格式化
 */
public class StringTool {

	/**
	 * 手机号码:1开头的11位数字
	 */
	public static boolean isMobile(String phone) {
		return phone != null && Pattern.matches("^1[3-9]\\d{9}$", phone);
	}

	/**
	 * 身份证号码:15位数字,或17位数字加数字或X
	 */
	public static boolean isPeopleNum(String num) {
		return num != null && Pattern.matches("^(\\d{15}|\\d{17}[\\dXx])$", num);
	}

	/**
	 * 距离文字:一公里以内为米,以上为公里(一位小数)
	 */
	public static String getDistance(float distance) {
		if (distance < 1000) {
			return (int) distance + "米";
		}
		// Rounded to hundreds of metres: 1234 gives round(12.34) = 12, shown as 1.2公里, and 1050
		// gives 1.1公里.
		return Math.round(distance / 100) / 10.0 + "公里";
	}
}
