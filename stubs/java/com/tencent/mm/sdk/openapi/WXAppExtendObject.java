/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * App data: WeChat hands extInfo back to the app when the message is opened.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	static final String KEY_EXT_INFO = "_wxappextendobject_extInfo";

	public String extInfo;

	@Override
	public int type() {
		return TYPE_APPDATA;
	}

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString(KEY_EXT_INFO, extInfo);
	}

	@Override
	public void unserialize(Bundle bundle) {
		extInfo = bundle.getString(KEY_EXT_INFO);
	}
}
