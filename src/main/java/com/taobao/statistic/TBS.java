package com.taobao.statistic;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import android.content.Context;

import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.statistic.module.event.PageNameUtil;
import com.taobao.statistic.module.event.TraceFormatter;

/**
 * Plain stand-in for the statistics service, which cannot be had. Between init and uninit each page
 * event is kept in memory as a trace line in the form TraceParser reads:
 * time||user||Page_name||eventId||arg1||arg2||arg3||kvs. While JoyPrint printing is on, each line is
 * also printed through TraceFormatter.
 */
public class TBS {

	private static final String TAG = "TBS";

	/** Only the newest lines are kept. */
	private static final int MAX_LINES = 500;

	private static final LinkedList<String> sLines = new LinkedList<String>();

	private static boolean sInited = false;

	private static String sUserAccount = "-";

	/** The page last entered, which goBack is recorded under. */
	private static String sCurrentPage = null;

	/**
	 * Nothing is sent anywhere, so the context, app key and channel are not needed.
	 */
	public static void setEnvironment(Context context) {
	}

	public static void setKey(String appKey, String appSecret) {
	}

	public static void setChannel(String channel) {
	}

	/** Starts keeping page events. */
	public static synchronized void init() {
		sInited = true;
	}

	/** Stops keeping page events. The lines kept so far stay. */
	public static synchronized void uninit() {
		sInited = false;
	}

	/** The account is written into every later line; an empty or unusable one is written as "-". */
	public static synchronized void updateUserAccount(String userAccount) {
		boolean usable = userAccount != null && userAccount.length() > 0 && PageNameUtil.isValidField(userAccount);
		sUserAccount = usable ? userAccount : "-";
	}

	/** A copy of the kept lines, oldest first. */
	public static synchronized List<String> getTraceLines() {
		return new ArrayList<String>(sLines);
	}

	private static void record(String page, int eventId) {
		String line;
		synchronized (TBS.class) {
			String pageField = (page == null || page.length() == 0) ? "-" : "Page_" + page;
			// A "||" or line break in the page name would break the line apart.
			if (!sInited || !PageNameUtil.isValidRecord(pageField, eventId, "-", "-", "-")) {
				return;
			}
			line = System.currentTimeMillis() + "||" + sUserAccount + "||" + pageField + "||" + eventId
			    + "||-||-||-||-";
			sLines.add(line);
			if (sLines.size() > MAX_LINES) {
				sLines.removeFirst();
			}
		}
		if (JoyPrint.isPrintOn()) {
			JoyPrint.d(TAG, TraceFormatter.formatTraceContent(line));
		}
	}

	/**
	 * Page events, with ids in the 1000 group that OneEventFormatter formats.
	 */
	public static class Page {

		public static final int EVENT_CREATE = 1001;
		public static final int EVENT_ENTER = 1002;
		public static final int EVENT_LEAVE = 1003;
		public static final int EVENT_DESTROY = 1004;
		public static final int EVENT_GO_BACK = 1005;

		public static void create(String page) {
			record(page, EVENT_CREATE);
		}

		public static void enter(String page) {
			synchronized (TBS.class) {
				sCurrentPage = page;
			}
			record(page, EVENT_ENTER);
		}

		public static void leave(String page) {
			record(page, EVENT_LEAVE);
		}

		public static void destroy(String page) {
			record(page, EVENT_DESTROY);
		}

		/** Recorded under the page last entered. */
		public static void goBack() {
			String page;
			synchronized (TBS.class) {
				page = sCurrentPage;
			}
			record(page, EVENT_GO_BACK);
		}
	}
}
