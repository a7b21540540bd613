package com.taobao.statistic.module.event;

/**
 * App events (ids 0 to 999): 1 app start, 2 app exit, 3 login with the user in arg1.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class ZeroEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 1:
				return String.format("(AppStart){Page:%s", pageName);
			case 2:
				return String.format("(AppExit){Page:%s", pageName);
			case 3:
				return String.format("(Login){Page:%s,User:%s", pageName, arg1);
			default:
				return "";
		}
	}
}
