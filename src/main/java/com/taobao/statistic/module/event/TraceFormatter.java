/*
 * Turns a raw trace message into one readable line: TraceParser splits it into a TraceEvent, and
 * formatEvent picks a formatter class by the event id's thousands band, falling back to a NoMatch
 * summary.
 */
package com.taobao.statistic.module.event;

import android.text.TextUtils;

public class TraceFormatter {

	public static String formatTraceContent(String messageFromAnalyst) {
		TraceEvent traceEvent = TraceParser.parseTrace(messageFromAnalyst);
		if (traceEvent != null) {
			return formatEvent(traceEvent.getPage(), "" + traceEvent.getEventId(), traceEvent.getArg1(),
			    traceEvent.getArg2(), traceEvent.getArg3(), traceEvent.getKvs());
		} else {
			return "";
		}

	}

	private static String formatEvent(String page, String eventId, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		int eidInt = Integer.parseInt(eventId);
		// Integer division picks the band: 2101 gives 2 and TwoEventFormatter; bands 7 and 9 to 19
		// have no formatter, 20 to 100 go to MidEventFormatter, and anything above 100 goes to
		// LargeEventFormatter.
		int base = eidInt / 1000;
		switch (base) {
			case 0:
				content = ZeroEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 1:
				content = OneEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 2:
				content = TwoEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 3:
				content = ThreeEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 4:
				content = FourEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 5:
				content = FiveEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 6:
				content = SixEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
			case 8:
				content = EightEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
				break;
		}
		if (base >= 20 && base <= 100) {
			content = MidEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
		} else if (base > 100) {
			content = LargeEventFormatter.format(eidInt, page, arg1, arg2, arg3, kvs);
		}

		if (TextUtils.isEmpty(content)) {
			content = String.format("(NoMatch){Page:%s,arg1:%s,arg2:%s,arg3:%s", PageNameUtil.extractPageName(page), arg1, arg2,
			    arg3);
		}
		// The first character of content is dropped and replaced by "(eid:", so id 7001 with no
		// formatter yields "(7001:NoMatch){Page:Home,arg1:...,Kvs:...}".
		return String.format("(%s:%s,Kvs:%s}", eidInt, content.substring(1), kvs);
	}

	
}
