/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A request between the app and WeChat. It travels as Intent extras: the command type under
 * KEY_COMMAND_TYPE plus the keys each subclass writes.
 */
public abstract class BaseReq {
	/** Intent extra (int) holding getType() of the request or response carried. */
	public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
	static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

	/** Chosen by the sender; the response carries it back. */
	public String transaction;

	/** 2 = send a message to WeChat, 3 = WeChat asks for a message, 4 = WeChat shows a message. */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_COMMAND_TYPE, getType());
		bundle.putString(KEY_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle bundle) {
		transaction = bundle.getString(KEY_TRANSACTION);
	}
}
