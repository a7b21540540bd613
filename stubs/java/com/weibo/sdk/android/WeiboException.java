/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service can be reached from this build, so sign-in and posting answer with a failure through their listeners. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
