package com.taobao.statistic.module.event;

/**
 * Push events (ids 8000 to 8999), with the message in arg1: 8001 received, 8002 opened.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class EightEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 8001:
				return String.format("(PushReceive){Page:%s,Message:%s", pageName, arg1);
			case 8002:
				return String.format("(PushOpen){Page:%s,Message:%s", pageName, arg1);
			default:
				return "";
		}
	}
}
