/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android;

/**
 * An error in the web sign-in dialog. The stand-in has no dialog, so it never reports one.
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
