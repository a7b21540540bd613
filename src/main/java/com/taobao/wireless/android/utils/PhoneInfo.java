package com.taobao.wireless.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {

	/**
	 * The SIM's IMSI, or "" when it is unknown or not readable (no SIM, no permission).
	 */
	public static String getImsi(Context context) {
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imsi = tm.getSubscriberId();
			}
		} catch (SecurityException e) {
			// not allowed to read it
		}
		return imsi == null ? "" : imsi;
	}
}
