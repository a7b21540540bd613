package com.taobao.statistic.module.event;

/**
 * Location events (ids 5000 to 5999): 5001 located, with the city in arg1 and the position in
 * arg2 (x) and arg3 (y).
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class FiveEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 5001:
				return String.format("(Locate){Page:%s,City:%s,X:%s,Y:%s", pageName, arg1, arg2, arg3);
			default:
				return "";
		}
	}
}
