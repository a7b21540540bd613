/*
 * Writes an error-level message to the Android log under the given tag.
 */
package com.taobao.cli.util;

import android.util.Log;

public class TaoLog {

	public static void Loge(String tag, String msg) {
		Log.e(tag, msg);
	}
}
