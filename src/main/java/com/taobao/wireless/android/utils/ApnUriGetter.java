package com.taobao.wireless.android.utils;

import android.net.Uri;

/**
 * The returned array must not be null, since ConnectionChangeReceiver reads its length. Null
 * entries are skipped.
 */
public interface ApnUriGetter {

	/**
	 * 获取ConnectionChangeReceiver需要的Uri。
	 * Uri有可能是多个。
	 * @return Uri
	 */
	public Uri[] getUriList();

}
