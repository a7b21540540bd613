/*
 * Splits a "||"-separated trace message into a TraceEvent, reading the third through eighth fields
 * and ignoring the first two.
 */
package com.taobao.statistic.module.event;

import android.text.TextUtils;

public class TraceParser {

	public static TraceEvent parseTrace(String msg) {

		// Returns null when msg is null or empty; otherwise missing fields keep "-".
		TraceEvent traceEvent = null;
		String eventId = "-";
		String arg1 = "-";
		String arg2 = "-";
		String arg3 = "-";
		String kvs = "-";
		String page = "-";

		if (!TextUtils.isEmpty(msg)) {

			// The limit of 8 keeps any further "||" inside kvs; for "a||b||Page_Home||2101" the
			// page is "Home" and the id is "2101".
			String[] split = msg.split("\\|\\|", 8);
			if (split.length > 2) {
				page = PageNameUtil.extractPageName(split[2]);
			}
			if (split.length > 3) {
				eventId = split[3];
			}
			if (split.length > 4) {
				arg1 = split[4];
			}
			if (split.length > 5) {
				arg2 = split[5];
			}
			if (split.length > 6) {
				arg3 = split[6];
			}
			if (split.length > 7) {
				kvs = split[7];
			}
			traceEvent = new TraceEvent(page, eventId, arg1, arg2, arg3, kvs);
		}
		return traceEvent;
	}
}
