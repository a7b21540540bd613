/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts statuses with the user's token. Each call answers through its listener before returning.
 */
public class StatusesAPI {
	/** The longest status Weibo takes, in characters. */
	private static final int MAX_LENGTH = 140;

	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Posts a text status at lat/lon. */
	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, listener);
	}

	/** Posts a text status at lat/lon with the image file at file. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(content, file, listener);
	}

	/**
	 * onComplete with the new status (created_at and text) when the token is valid, the text is 1 to 140 characters and the
	 * picture, if any, exists; otherwise onError.
	 */
	private void post(String content, String file, RequestListener listener) {
		String error = mAccessToken == null || !mAccessToken.isSessionValid() ? "the access token is missing or expired"
				: content == null || content.length() == 0 || content.length() > MAX_LENGTH ? "the text must be 1 to 140 characters"
				: file != null && !new File(file).isFile() ? "the picture " + file + " does not exist" : null;
		if (error != null) {
			listener.onError(new WeiboException(error));
			return;
		}
		try {
			JSONObject status = new JSONObject();
			status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
			status.put("text", content);
			listener.onComplete(status.toString());
		} catch (JSONException e) {
			listener.onError(new WeiboException(e.getMessage()));
		}
	}
}
