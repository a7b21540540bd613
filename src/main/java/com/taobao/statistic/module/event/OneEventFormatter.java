package com.taobao.statistic.module.event;

import com.taobao.statistic.TBS;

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
			case TBS.Page.EVENT_CREATE:
				return String.format("(PageCreate){Page:%s", pageName);
			case TBS.Page.EVENT_ENTER:
				return String.format("(PageEnter){Page:%s", pageName);
			case TBS.Page.EVENT_LEAVE:
				return String.format("(PageLeave){Page:%s", pageName);
			case TBS.Page.EVENT_DESTROY:
				return String.format("(PageDestroy){Page:%s", pageName);
			case TBS.Page.EVENT_GO_BACK:
				return String.format("(GoBack){Page:%s", pageName);
			default:
				return "";
		}
	}
}
