package com.taobao.statistic.module.event;

import android.text.TextUtils;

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
	 * Parses eventId as a decimal int. A non-numeric id throws NumberFormatException, and a null or
	 * empty one gives 0.
	 */
	public int getEventId() {
		return TextUtils.isEmpty(eventId) ? 0 : Integer.parseInt(eventId);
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
