/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * Sharing a message into WeChat (command type 2), and WeChat's answer.
 */
public class SendMessageToWX {
	static final String KEY_SCENE = "_wxapi_sendmessagetowx_req_scene";

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** A chat the user picks. */
		public static final int WXSceneSession = 0;
		/** The user's Moments. */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putInt(KEY_SCENE, scene);
			if (message != null) {
				message.toBundle(bundle);
			}
		}

		/** How WeChat reads the request it is handed. */
		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			scene = bundle.getInt(KEY_SCENE);
			message = WXMediaMessage.fromBundle(bundle);
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return 2;
		}
	}
}
