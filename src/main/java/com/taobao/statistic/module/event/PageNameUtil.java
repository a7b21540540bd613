/*
 * Extracts page and control names from underscore- and dash-delimited strings, joins strings with
 * spaces, and checks record fields for text that would break the "||"-separated trace format that
 * TraceParser splits.
 */
package com.taobao.statistic.module.event;

import android.text.TextUtils;

public class PageNameUtil {

	public static String extractPageName(String str) {

		String ret = str;
		if (!TextUtils.isEmpty(str)) {
			// The underscore must come after position 0: "Page_Home-btn" and "Page_Home" both give
			// "Home", while "_Home" or "Home" come back unchanged.
			int tail = str.indexOf("_");
			if (tail > 0) {
				tail = tail + 1;
				int tag = str.indexOf("-", tail);
				if (tag > 0) {
					ret = str.substring(tail, tag);
				} else {
					ret = str.substring(tail);
				}

			}
		} else {
			ret = "";
		}
		return ret;

	}

	public static String extractControlName(String str) {

		String ret = str;
		if (!TextUtils.isEmpty(str)) {
			// Takes the text after the last dash: "Page_Home-btn" gives "btn"; with no dash, or
			// with only one at position 0, the input comes back unchanged.
			int head = str.lastIndexOf("-");
			if (head > 0) {

				int tail = str.indexOf("-", head + 1);
				if (tail > 0) {
					ret = str.substring(head + 1, tail);
				} else {
					ret = str.substring(head + 1);
				}

			}
		} else {
			ret = "";
		}
		return ret;

	}

	public static String joinWithSpaces(String... strs) {
		String ret = "";
		if (strs != null && strs.length > 0) {
			StringBuffer buffer = new StringBuffer();
			for (String string : strs) {
				// Each element, the last included, gets a trailing space, so ("a","b") yields "a b
				// ".
				buffer.append(string).append(" ");
			}
			ret = buffer.toString();
		}
		return ret;
	}

	public static boolean isValidRecord(String page, int eid, String arg1, String arg2, String arg3, String... args) {
		boolean valid = true;
		if (args != null && args.length > 0) {
			for (String string : args) {
				// Extra args must also not contain "dep" or "idx" in any letter case; page and
				// arg1 to arg3 get only the newline and "||" check.
				if (!hasNoBadChars(string) || !isNotDependencyField(string)) {
					valid = false;
				}
			}
		}
		valid = valid && hasNoBadChars(page) && hasNoBadChars(arg1) && hasNoBadChars(arg2) && hasNoBadChars(arg3);
		return valid;
	}

	/***
	 * 校验用户输入内容的有效性。
	 * @param str
	 * @return
	 */
	public static boolean isValidField(String str) {
		if (!hasNoBadChars(str))
			return false;
		return true;
	}

	/**
	 * 判断字符串是不是合法
	 * @param str
	 * @return
	 */
	private static boolean hasNoBadChars(String str) {

		return TextUtils.isEmpty(str) || (!str.contains("\n") && !str.contains("||"));
	}

	/**
	 * 判断是否不是依赖字段
	 * @param str
	 * @return
	 */
	private static boolean isNotDependencyField(String str) {

		return TextUtils.isEmpty(str) || !(str.toLowerCase().contains("dep") || str.toLowerCase().contains("idx"));
	}

}
