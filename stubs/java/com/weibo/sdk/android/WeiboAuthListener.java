/* Stand-in for the Sina Weibo Android SDK: plain replacement with only the members this app calls. No Weibo service is reached: sign-in answers with a new token and posting answers from the text and picture given. */
package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * The outcome of SsoHandler.authorize.
 */
public interface WeiboAuthListener {
	/** values holds the Strings "access_token" and "expires_in" (seconds). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}
