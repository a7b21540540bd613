/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service can be reached from this build, so sign-in and posting answer with a failure through their listeners. */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

/**
 * Posts statuses with the user's token. Each call answers through its listener before returning.
 */
public class StatusesAPI {
	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Posts a text status at lat/lon. */
	public void update(String content, String lat, String lon, RequestListener listener) {
		post(listener);
	}

	/** Posts a text status at lat/lon with the image file at file. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(listener);
	}

	/** onError without a valid token; otherwise onIOException, as no Weibo server can be reached. */
	private void post(RequestListener listener) {
		if (mAccessToken == null || !mAccessToken.isSessionValid()) {
			listener.onError(new WeiboException("the access token is missing or expired"));
			return;
		}
		listener.onIOException(new IOException("the Weibo service cannot be reached"));
	}
}
