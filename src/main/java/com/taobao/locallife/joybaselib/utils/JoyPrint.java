package com.taobao.locallife.joybaselib.utils;

import android.util.Log;

/**
 * Log wrapper over android.util.Log with one global off switch.
 */
public class JoyPrint {

	private static volatile boolean sPrint = true;

	/**
	 * Turns all printing off for the rest of the process.
	 */
	public static void closePrint() {
		sPrint = false;
	}

	public static boolean isPrintOn() {
		return sPrint;
	}

	public static void d(String tag, String msg) {
		if (sPrint) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sPrint) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sPrint) {
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (sPrint) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sPrint) {
			Log.w(tag, msg);
		}
	}
}
