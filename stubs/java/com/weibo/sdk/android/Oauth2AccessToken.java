/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android;

/**
 * An OAuth2 access token and the moment it expires.
 */
public class Oauth2AccessToken {
	private final String mToken;
	/** Epoch millis; 0 when expires_in was missing or not a number. */
	private final long mExpiresTime;

	/** expiresIn is the lifetime in seconds, counted from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		long expiresTime = 0;
		if (expiresIn != null) {
			try {
				expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000;
			} catch (NumberFormatException e) {
			}
		}
		mExpiresTime = expiresTime;
	}

	/** True when there is a token and it has not expired. */
	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}
}
