package com.taobao.statistic.module.event;

/**
 * Page events (ids 1000 to 1999), the ids TBS.Page records: 1001 create, 1002 enter, 1003 leave,
 * 1004 destroy, 1005 go back.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class OneEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 1001:
				return String.format("(PageCreate){Page:%s", pageName);
			case 1002:
				return String.format("(PageEnter){Page:%s", pageName);
			case 1003:
				return String.format("(PageLeave){Page:%s", pageName);
			case 1004:
				return String.format("(PageDestroy){Page:%s", pageName);
			case 1005:
				return String.format("(GoBack){Page:%s", pageName);
			default:
				return "";
		}
	}
}
