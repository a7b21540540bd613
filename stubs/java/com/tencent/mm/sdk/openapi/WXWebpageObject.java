/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A link to a web page.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	static final String KEY_WEBPAGE_URL = "_wxwebpageobject_webpageUrl";

	public String webpageUrl;

	@Override
	public int type() {
		return TYPE_URL;
	}

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString(KEY_WEBPAGE_URL, webpageUrl);
	}

	@Override
	public void unserialize(Bundle bundle) {
		webpageUrl = bundle.getString(KEY_WEBPAGE_URL);
	}
}
