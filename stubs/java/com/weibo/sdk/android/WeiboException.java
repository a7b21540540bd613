/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
