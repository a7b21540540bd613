package com.taobao.wireless.android.utils;

import android.net.Uri;

/**
 * The telephony provider's preferred-APN entry, whose proxy and port columns give the WAP proxy.
 */
public class DefaultApnUriGetter implements ApnUriGetter {

	private static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	@Override
	public Uri[] getUriList() {
		return new Uri[] { PREFER_APN_URI };
	}
}
