/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * WeChat's answer to a request, delivered to the app's wxapi.WXEntryActivity as Intent extras.
 */
public abstract class BaseResp {
	static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
	static final String KEY_ERR_STR = "_wxapi_baseresp_errstr";
	static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";

	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}

	/** One of ErrCode. */
	public int errCode;
	public String errStr;
	/** The transaction of the request answered. */
	public String transaction;

	/** The command type of the request answered, see BaseReq.getType(). */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(BaseReq.KEY_COMMAND_TYPE, getType());
		bundle.putInt(KEY_ERR_CODE, errCode);
		bundle.putString(KEY_ERR_STR, errStr);
		bundle.putString(KEY_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt(KEY_ERR_CODE);
		errStr = bundle.getString(KEY_ERR_STR);
		transaction = bundle.getString(KEY_TRANSACTION);
	}
}
