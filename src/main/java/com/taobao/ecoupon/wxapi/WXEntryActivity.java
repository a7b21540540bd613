/*
 * Receives WeChat callbacks for this app. On creation and on every new intent, the intent goes to
 * an IWXAPI built with WXShareMessage's app id, which dispatches to onReq or onResp. A
 * show-message request carries an app-extend object whose extInfo is parsed as a URI, and if it
 * has the scheme WXShareMessage writes, the app is reopened on it. A share result becomes a toast,
 * and both of these paths then close the activity.
 */
package com.taobao.ecoupon.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

/**
 * 
 * 微信的回调界面
 * 
 */

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	final String TAG = WXEntryActivity.class.getSimpleName();
	// 分享给微信的应用消息所使用的scheme，见WXShareMessage
	private static final String APP_SCHEME = "taobaolife";
	/**
	 * Created in onCreate and reused by onNewIntent, which relies on onCreate having already run
	 * for this instance.
	 */
	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = WXAPIFactory.createWXAPI(this, WXShareMessage.WX_APP_ID, false);

		mApi.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the getIntent call below hand over the newest intent
		// rather than the one that first started the activity.
		setIntent(intent);
		mApi.handleIntent(getIntent(), this);
	}

	// 微信发送请求到第三方应用
	@Override
	public void onReq(BaseReq req) {
		// Types are matched by their numeric value; any other type is ignored, and the activity is
		// left open.
		switch (req.getType()) {
		case 3: // 微信请求获取消息
			getMsg();
			break;
		case 4: // 微信请求展示消息
			// The cast assumes a type 4 request is a ShowMessageFromWX.Req; any other class would
			// throw ClassCastException.
			showMsg((ShowMessageFromWX.Req) req);
			break;
		}
	}
	
	private void getMsg(){
	}

	//微信唤醒本应用
	private void showMsg(ShowMessageFromWX.Req req){
		WXMediaMessage wxMsg = req.message;
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		Uri uri = Uri.parse(obj.extInfo);
		// The scheme check ignores case, and a URI with no scheme yields null, which never
		// matches.
		if (APP_SCHEME.equalsIgnoreCase(uri.getScheme())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
		// Runs whether or not a link was opened, so the activity always closes here.
		finish();
	}

	// 第三方程序发送到微信的消息结果回调，提示分享结果
	@Override
	public void onResp(BaseResp resp) {
		int result;

		// Every error code other than the three listed, including unknown ones, shows the generic
		// failure text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.return_share_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.return_share_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.return_share_auth_failure;
			break;
		default:
			result = R.string.return_share_failure;
			break;
		}
		UiHelper.showToast(getString(result), true);
		finish();
	}
}
