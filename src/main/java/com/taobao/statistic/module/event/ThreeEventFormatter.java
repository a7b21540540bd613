package com.taobao.statistic.module.event;

/**
 * Input events (ids 3000 to 3999): 3001 search with the keyword in arg1, 3002 text input into
 * the control in arg1.
 * Other ids give "", which TraceFormatter turns into its NoMatch text.
 */
public class ThreeEventFormatter {

	public static String format(int eventId, String page, String arg1, String arg2, String arg3, String kvs) {
		String pageName = PageNameUtil.extractPageName(page);
		// The leading "(" is the character TraceFormatter drops.
		switch (eventId) {
			case 3001:
				return String.format("(Search){Page:%s,Keyword:%s", pageName, arg1);
			case 3002:
				return String.format("(Input){Page:%s,Control:%s", pageName, PageNameUtil.extractControlName(arg1));
			default:
				return "";
		}
	}
}
