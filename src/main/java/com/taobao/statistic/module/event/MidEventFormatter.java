package com.taobao.statistic.module.event;

import android.text.TextUtils;

/**
 * Custom events (ids 20000 to 100999), named by the app in arg1, with arg2 and arg3 as their
 * values.
 * An event without a name gives "", which TraceFormatter turns into its NoMatch text.
 */
public class MidEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		// Without a name in arg1 there is nothing to show.
		if (TextUtils.isEmpty(arg1) || "-".equals(arg1)) {
			return "";
		}
		// The leading "(" is the character TraceFormatter drops.
		return String.format("(Custom){Page:%s,Event:%s,Args:%s", PageNameUtil.extractPageName(page), arg1,
		    PageNameUtil.joinWithSpaces(arg2, arg3).trim());
	}
}
