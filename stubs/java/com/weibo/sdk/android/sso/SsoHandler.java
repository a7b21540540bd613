/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service can be reached from this build, so sign-in and posting answer with a failure through their listeners. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;

/**
 * Signs the user in to Weibo for the activity.
 */
public class SsoHandler {
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	/** There is no Weibo service to sign in with, so this answers onWeiboException at once. */
	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
	}

	/** authorize never starts an activity, so no result is ever meant for it. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
