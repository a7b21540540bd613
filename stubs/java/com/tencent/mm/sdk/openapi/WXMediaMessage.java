/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * The message shared: title, description, an optional thumbnail and one media object.
 */
public class WXMediaMessage {
	static final String KEY_TITLE = "_wxobject_title";
	static final String KEY_DESCRIPTION = "_wxobject_description";
	static final String KEY_THUMB_DATA = "_wxobject_thumbdata";
	static final String KEY_OBJECT_TYPE = "_wxobject_type";

	/** The content of a message; each kind writes its own fields. */
	public interface IMediaObject {
		int TYPE_URL = 5;
		int TYPE_APPDATA = 7;

		int type();

		void serialize(Bundle bundle);

		void unserialize(Bundle bundle);
	}

	public String title;
	public String description;
	/** Encoded image bytes. */
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public void toBundle(Bundle bundle) {
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_DESCRIPTION, description);
		bundle.putByteArray(KEY_THUMB_DATA, thumbData);
		if (mediaObject != null) {
			bundle.putInt(KEY_OBJECT_TYPE, mediaObject.type());
			mediaObject.serialize(bundle);
		}
	}

	/** mediaObject stays null when the type is missing or not one of IMediaObject's. */
	public static WXMediaMessage fromBundle(Bundle bundle) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = bundle.getString(KEY_TITLE);
		msg.description = bundle.getString(KEY_DESCRIPTION);
		msg.thumbData = bundle.getByteArray(KEY_THUMB_DATA);
		switch (bundle.getInt(KEY_OBJECT_TYPE)) {
		case IMediaObject.TYPE_URL:
			msg.mediaObject = new WXWebpageObject();
			break;
		case IMediaObject.TYPE_APPDATA:
			msg.mediaObject = new WXAppExtendObject();
			break;
		}
		if (msg.mediaObject != null) {
			msg.mediaObject.unserialize(bundle);
		}
		return msg;
	}
}
