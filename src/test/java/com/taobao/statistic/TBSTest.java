/*
 * Starts the app to the nearby screen and checks that TBS recorded page trace lines, then feeds
 * TraceFormatter hand-built lines. A line is fields joined by "||": a number, a user field, the
 * page as Page_ plus its name, the event id and the event's arguments. The event id picks a
 * formatter by range, and the rest fall to NoMatch.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.ecoupon.AppRunner;
import com.taobao.statistic.module.event.TraceFormatter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TBSTest {

	@Test
	public void screensVisitedLeaveTheirFormattedPageEvents() {
		AppRunner.startToNearby();
		String splashEnter = find(TBS.getTraceLines(), "||Page_启动界面||1002||");
		assertEquals("(1002:PageEnter){Page:启动界面,Kvs:-}", TraceFormatter.formatTraceContent(splashEnter));
		// The nearby screen must leave lines with both ids 1001 and 1002; only their presence is
		// checked.
		find(TBS.getTraceLines(), "||Page_附近列表||1001||");
		find(TBS.getTraceLines(), "||Page_附近列表||1002||");
	}

	@Test
	public void eachIdRangeHasItsFormatterAndTheRestIsNoMatch() {
		assertEquals("(2003:ItemClick){Page:Home,Control:Shop,Index:4,Kvs:k=v}",
				TraceFormatter.formatTraceContent("1||u||Page_Home||2003||List-Shop||4||-||k=v"));
		assertEquals("(25000:Custom){Page:Home,Event:share,Args:a b,Kvs:-}",
				TraceFormatter.formatTraceContent("1||u||Page_Home||25000||share||a||b"));
		// An unknown id in a known range, a range with no formatter, and a custom event with no name.
		assertEquals("(1999:NoMatch){Page:Home,arg1:x,arg2:-,arg3:-,Kvs:-}",
				TraceFormatter.formatTraceContent("1||u||Page_Home||1999||x"));
		assertEquals("(7001:NoMatch){Page:Home,arg1:-,arg2:-,arg3:-,Kvs:-}",
				TraceFormatter.formatTraceContent("1||u||Page_Home||7001"));
		assertEquals("(30000:NoMatch){Page:Home,arg1:-,arg2:-,arg3:-,Kvs:-}",
				TraceFormatter.formatTraceContent("1||u||Page_Home||30000||-"));
		// An empty line formats to an empty string.
		assertEquals("", TraceFormatter.formatTraceContent(""));
	}

	private static String find(List<String> lines, String part) {
		// The first line containing part is returned; if none does, the error lists every trace
		// line.
		for (String line : lines) {
			if (line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("no " + part + " in " + lines);
	}
}
