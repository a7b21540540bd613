/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android;

/**
 * The app's Weibo registration. There is no Weibo service to register with, so the app key and
 * redirect URL are not kept.
 */
public class Weibo {
	private static final Weibo sInstance = new Weibo();

	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return sInstance;
	}
}
