package com.taobao.statistic.module.event;

/**
 * Control events (ids 2000 to 2999), with the control in arg1 as e.g. "Button-Login": 2001 click,
 * 2002 long click, 2003 item click with the position in arg2.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class TwoEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 2001:
				return String.format("(Click){Page:%s,Control:%s", pageName, PageNameUtil.extractControlName(arg1));
			case 2002:
				return String.format("(LongClick){Page:%s,Control:%s", pageName, PageNameUtil.extractControlName(arg1));
			case 2003:
				return String.format("(ItemClick){Page:%s,Control:%s,Index:%s", pageName,
				    PageNameUtil.extractControlName(arg1), arg2);
			default:
				return "";
		}
	}
}
