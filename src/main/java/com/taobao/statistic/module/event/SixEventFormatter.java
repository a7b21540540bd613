package com.taobao.statistic.module.event;

/**
 * Error events (ids 6000 to 6999): 6001 error with the code in arg1 and the message in arg2,
 * 6002 crash with the message in arg1.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class SixEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 6001:
				return String.format("(Error){Page:%s,Code:%s,Message:%s", pageName, arg1, arg2);
			case 6002:
				return String.format("(Crash){Page:%s,Message:%s", pageName, arg1);
			default:
				return "";
		}
	}
}
