package com.taobao.statistic.module.event;

import org.usertrack.android.utils.n;

public class TraceEvent {
	String page = "";
	String eventId = "";
	String arg1 = "";
	String arg2 = "";
	String arg3 = "";
	String kvs = "";
	
	public TraceEvent(String page, String eventId, String arg1, String arg2, String arg3, String kvs) {
		super();
		this.page = page;
		this.eventId = eventId;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.kvs = kvs;
	}

	public String getPage() {
		return page;
	}

	/**
	 * Parses eventId as a decimal int. A non-numeric id throws NumberFormatException, and when n.M
	 * holds for it the result is 0.
	 */
	public int getEventId() {
		return n.M(eventId) ? 0 : Integer.parseInt(eventId);
	}

	public String getArg1() {
		return arg1;
	}

	public String getArg2() {
		return arg2;
	}

	public String getArg3() {
		return arg3;
	}

	public String getKvs() {
		return kvs;
	}
	
	
}
