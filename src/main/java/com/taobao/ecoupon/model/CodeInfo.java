/*
 * Holds a code string and the number of uses still available for it, both read from a JSON object.
 */
package com.taobao.ecoupon.model;

import org.json.JSONObject;

public class CodeInfo {
	private String mCode;
	private int mAvailableNum;

	/**
	 * A null json makes optString throw inside the try, so null is returned; missing keys give ""
	 * and 0.
	 */
	public static CodeInfo createFromJson(JSONObject json) {
		CodeInfo codeInfo = new CodeInfo();
		try {
			codeInfo.mCode = json.optString("code");
			codeInfo.mAvailableNum = json.optInt("num");
		} catch (Exception e) {
			codeInfo = null;
		}
		return codeInfo;
	}

	public String getCode() {
		return mCode;
	}

	public int getAvailableNum() {
		return mAvailableNum;
	}
}
