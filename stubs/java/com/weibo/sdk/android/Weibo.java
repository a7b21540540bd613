/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service can be reached from this build, so sign-in and posting answer with a failure through their listeners. */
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
