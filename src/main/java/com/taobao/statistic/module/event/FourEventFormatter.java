package com.taobao.statistic.module.event;

/**
 * Network events (ids 4000 to 4999): 4001 request, with the api in arg1, the time taken in ms in
 * arg2 and the result in arg3.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class FourEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 4001:
				return String.format("(Request){Page:%s,Api:%s,Cost:%s,Result:%s", pageName, arg1, arg2, arg3);
			default:
				return "";
		}
	}
}
