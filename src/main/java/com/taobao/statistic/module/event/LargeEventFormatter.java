package com.taobao.statistic.module.event;

import android.text.TextUtils;

/**
 * Timed custom events (ids from 101000), named in arg1, with the time taken in ms in arg2.
 * An event without a name gives "", which TraceFormatter turns into its NoMatch text.
 */
public class LargeEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		// Without a name in arg1 there is nothing to show.
		if (TextUtils.isEmpty(arg1) || "-".equals(arg1)) {
			return "";
		}
		// The leading "(" is the character TraceFormatter drops.
		return String.format("(Timed){Page:%s,Event:%s,Cost:%s", PageNameUtil.extractPageName(page), arg1, arg2);
	}
}
