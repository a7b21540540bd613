/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * The app's link to WeChat. Everything needs the WeChat app (package com.tencent.mm) on the device;
 * without it nothing can be sent.
 */
public interface IWXAPI {
	/** Remembers the app id sent with each request. True when WeChat is installed. */
	boolean registerApp(String appId);

	/**
	 * Reads a request or response that WeChat put in the intent's extras and passes it to the
	 * handler. False when the intent carries none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean isWXAppInstalled();

	/** Hands the request to WeChat. False when WeChat is not installed or cannot be started. */
	boolean sendReq(BaseReq req);

	/** The SDK level the installed WeChat declares, 0 when it is not installed. */
	int getWXAppSupportAPI();
}
