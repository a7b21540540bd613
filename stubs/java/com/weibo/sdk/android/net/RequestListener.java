/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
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
