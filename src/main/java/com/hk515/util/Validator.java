/*
 * Static regular-expression checks on form input. Each takes a non-null string and returns true on
 * a match, except isLength, where true means the length is out of range.
 */
package com.hk515.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Validator {

	/** 帐号只含字母、数字、下划线 */
	public static boolean isChar(String str) {
		return Pattern.matches("^[A-Za-z0-9_]+$", str);
	}

	/** 长度不在 min..max 之内时为 true */
	public static boolean isLength(String str, int min, int max) {
		// The result is inverted: "abc" with a min of 6 and a max of 16 returns true, meaning too
		// short.
		return str.length() < min || str.length() > max;
	}

	/** 11位手机号 */
	public static boolean isPhone(String str) {
		// Eleven digits, starting with 1 and then 3 to 9; 13800000001 passes.
		return Pattern.matches("^1[3-9]\\d{9}$", str);
	}

	/** 含有中文时为 true */
	public static boolean isContainsChinese(String str) {
		// find() returns true if one such character appears anywhere in the string.
		return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
	}

	/** 姓名、医院名只含中文、字母、数字 */
	public static boolean isCharname(String str) {
		return Pattern.matches("^[\u4e00-\u9fa5A-Za-z0-9]+$", str);
	}

	/** 邀请码为字母或数字 */
	public static boolean isInvitationCode(String str) {
		return Pattern.matches("^[A-Za-z0-9]+$", str);
	}

	/** 执业证书编码为15位数字 */
	public static boolean CertificateNumber(String str) {
		return Pattern.matches("^\\d{15}$", str);
	}
}
