/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service can be reached from this build, so sign-in and posting answer with a failure through their listeners. */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/**
 * The outcome of a Weibo API call.
 */
public interface RequestListener {
	/** json is the server's reply. */
	void onComplete(String json);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
