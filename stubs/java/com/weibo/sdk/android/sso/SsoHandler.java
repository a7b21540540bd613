/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.UUID;

/**
 * Signs the user in to Weibo for the activity.
 */
public class SsoHandler {
	/** How long a token lasts, in seconds: a day. */
	private static final long EXPIRES_IN = 24 * 60 * 60;

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	/** The user agrees at once: answers onComplete with a new token valid for a day. */
	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	/** authorize never starts an activity, so no result is ever meant for it. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
