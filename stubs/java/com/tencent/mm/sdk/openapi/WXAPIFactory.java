/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {
	/** WeChat's package. */
	public static final String WX_PACKAGE = "com.tencent.mm";
	/** The WeChat activity that takes requests from other apps. */
	public static final String WX_ENTRY_ACTIVITY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
	/** Meta-data (int) in WeChat's manifest giving the SDK level it supports. */
	public static final String WX_SDK_VERSION_META = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";
	/** Intent extras sendReq adds so WeChat knows whom to answer. */
	public static final String KEY_APP_ID = "_wxapi_app_id";
	public static final String KEY_APP_PACKAGE = "_wxapi_app_package";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/** checkSignature is not used: the stand-in does not verify WeChat's signature. */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context mContext;
		private String mAppId;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || !extras.containsKey(BaseReq.KEY_COMMAND_TYPE)) {
				return false;
			}
			// WeChat sends the app the answer to a sent message (2) or a message to show (4).
			switch (extras.getInt(BaseReq.KEY_COMMAND_TYPE)) {
			case 2: {
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}
			case 4: {
				ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
				req.fromBundle(extras);
				handler.onReq(req);
				return true;
			}
			}
			return false;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || !isWXAppInstalled()) {
				return false;
			}
			Bundle extras = new Bundle();
			req.toBundle(extras);
			Intent intent = new Intent();
			intent.setClassName(WX_PACKAGE, WX_ENTRY_ACTIVITY);
			intent.putExtras(extras);
			intent.putExtra(KEY_APP_ID, mAppId);
			intent.putExtra(KEY_APP_PACKAGE, mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return false;
			}
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			try {
				ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(WX_PACKAGE,
						PackageManager.GET_META_DATA);
				return info.metaData == null ? 0 : info.metaData.getInt(WX_SDK_VERSION_META, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}
	}
}
