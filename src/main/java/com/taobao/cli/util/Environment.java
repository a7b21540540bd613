package com.taobao.cli.util;

import android.content.Context;

/**
 * Configuration of the mtop client.
 */
public class Environment {

	private static volatile String sTtid;

	/**
	 * Keeps the app key (in SecurityInfo) and the ttid for every later mtop call. The requests
	 * carry no signature, so the secret is not kept.
	 */
	public static void init(Context context, String appKey, String appSecret, String ttid) {
		SecurityInfo.getSecurityInfo().setAppKey(appKey);
		sTtid = ttid;
	}

	public static String getTtid() {
		return sTtid;
	}
}
