/*
 * Lets the user edit and post a Sina Weibo message about a coupon or a titled web page. onCreate
 * fills the text box from a template and starts SSO authorization at once; the auth listener
 * stores the token, and any auth error or cancel closes the screen. The action button posts only
 * with a valid token, appends a link and a fixed tail, and uploads the snapshot file when one was
 * passed. The request listener closes the screen only when the response has a non-empty
 * created_at. As a TextWatcher, the activity caps the edited text at 100 characters and shows how
 * many remain.
 */
package com.taobao.ecoupon.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.wireless.android.utils.Build;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;

import org.json.JSONObject;

public class ShareForSinaWeiboActivity extends BaseActivity implements TextWatcher {
	/**
	 * Applies to the edited text only; the link and tail appended when posting are not counted.
	 */
	private static final int MAX_LETTERS_LIMIT_COUNT = 100;

	/** 显示授权界面 */
	private SsoHandler mSsoHandler;

	/**
	 * 微博 Web 授权类，提供登陆等功能
	 */
	private Weibo mWeibo;

	/**
	 * Appended after the link to every posted message.
	 */
	private static final String tail = "（分享来自@示例账号 ）";

	/**
	 * 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能
	 */
	private Oauth2AccessToken mAccessToken;

	private EditText mEditText;

	private ECouponDetail ecoupon;

	private ProgressDialog mProgress;

	private String mTitle;

	private String mWebpage;

	private String uploadFile;

	private TextView leftLetters;

	// APP_KEY 申请的key
	private String appKey = "YOUR_WEIBO_APP_KEY";

	/**
	 * Also the fallback share link when the intent carries no URL.
	 */
	private String redirectUrl = "http://life.example";

	/**
	 * 发微博请求的回调
	 */
	private RequestListener mRequestListener = new RequestListener() {

		@Override
		public void onIOException(IOException arg0) {
			hideProgress();
			// Network and API failures show the same toast and keep the screen open, so the user
			// can press the action button again.
			UiHelper.showToast(getString(R.string.return_share_failure), true);
		}

		@Override
		public void onError(WeiboException arg0) {
			hideProgress();
			UiHelper.showToast(getString(R.string.return_share_failure), true);
		}

		@Override
		public void onComplete(String response) {
			hideProgress();
			JoyPrint.d("WeiboShare", "" + response);
			try {
				JSONObject jsonObject = new JSONObject(response);
				// getString throws when created_at is absent, which lands in the catch and shows
				// the failure toast.
				String createAt = jsonObject.getString("created_at");
				if (TextUtils.isEmpty(createAt)) {
					UiHelper.showToast(getString(R.string.return_share_failure), true);
				} else {
					UiHelper.showToast(getString(R.string.return_share_success), true);
					// Only a successful post closes the screen.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				UiHelper.showToast(getString(R.string.return_share_failure), true);
			}
		}

	};

	/**
	 * 微博认证授权回调类。 1. SSO
	 * 授权时，需要在onActivityResult中调用mSsoHandler.authorizeCallBack后，
	 * 该回调才会被执行。 2. 非SSO 授权时，当授权结束后， 该回调就会被执行。
	 */
	private WeiboAuthListener mAuthListener = new WeiboAuthListener() {
		@Override
		public void onWeiboException(WeiboException arg0) {
			UiHelper.showToast(getString(R.string.return_share_auth_failure), true);
			finish();
		}

		@Override
		public void onError(WeiboDialogError arg0) {
			UiHelper.showToast(getString(R.string.return_share_auth_failure), true);
			finish();
		}

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);

			// The token is only stored here; posting waits for the user to press the action
			// button.
			postAuth(accessToken);
		}

		@Override
		public void onCancel() {
			UiHelper.showToast(getString(R.string.return_share_cancel), true);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_weibo);
		setViewText(R.id.title, "新浪微博分享");
		Intent intent = getIntent();
		uploadFile = intent.getStringExtra(getString(R.string.detail_snapshot_file));
		ecoupon = (ECouponDetail) intent.getSerializableExtra(getString(R.string.product_detail_extra_ecoupon_detail));

		mTitle = intent.getStringExtra(getString(R.string.recommend_extra_title));
		mWebpage = intent.getStringExtra(getString(R.string.recommend_extra_url));

		if (TextUtils.isEmpty(mTitle)) {
			mTitle = "淘宝生活";
		}

		if (TextUtils.isEmpty(mWebpage)) {
			mWebpage = redirectUrl;
		}

		initViews();
		// Authorization starts as soon as the screen opens.
		doAuth();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void initViews() {
		leftLetters = (TextView) findViewById(R.id.left_text);
		mEditText = (EditText) findViewById(R.id.share_weibo_content);
		mEditText.addTextChangedListener(this);
		if (ecoupon != null) {
			String content = obtainContent(ecoupon);
			synchronized (mEditText) {
				mEditText.setText(content);
			}
		} else if (!TextUtils.isEmpty(mTitle)) {
			String content = obtainContent(mTitle);
			synchronized (mEditText) {
				mEditText.setText(content);
			}
		}
	}

	public void onActionClick(View view) {
		// A missing Weibo instance, a missing token or an expired session all restart
		// authorization instead of posting.
		if (mWeibo == null || mAccessToken == null || !mAccessToken.isSessionValid()) {
			UiHelper.showToast(getString(R.string.return_share_auth_failure_retry), true);
			doAuth();
		} else {
			String content = mEditText.getText().toString();

			if (ecoupon != null) {
				// Example: edited text "hi" becomes "hi <share url> <tail>", with single spaces
				// between the parts.
				content += " " + getH5ItemUrl(ecoupon) + " " + tail;
			} else {
				content += " " + mWebpage + " " + tail;
			}
			StatusesAPI statusesAPI = new StatusesAPI(mAccessToken);

			mProgress = initShowProgressDialog();

			// Without a snapshot path the post is text only; with one, the file at that path is
			// uploaded with the text.
			if (TextUtils.isEmpty(uploadFile)) {
				// The Y value goes in the first coordinate argument and X in the second, each
				// divided by 100000.0 and sent as a decimal string; for example, 3012345 becomes
				// "30.12345".
				statusesAPI.update(content, String.valueOf(Build.CLIENT_CITY_LOCATION_Y / 100000.0),
						String.valueOf(Build.CLIENT_CITY_LOCATION_X / 100000.0), mRequestListener);
			} else {
				statusesAPI.upload(content, uploadFile, String.valueOf(Build.CLIENT_CITY_LOCATION_Y / 100000.0),
						String.valueOf(Build.CLIENT_CITY_LOCATION_X / 100000.0), mRequestListener);
			}
		}
	}

	/**
	 * 发起SSO授权认证
	 */
	private void doAuth() {
		// A fresh SsoHandler is built on every call; it is the instance onActivityResult forwards
		// to.
		mWeibo = Weibo.getInstance(appKey, redirectUrl);
		mSsoHandler = new SsoHandler(this, mWeibo);
		mSsoHandler.authorize(mAuthListener);
	}

	/**
	 * 保存授权得到的token
	 */
	private void postAuth(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	private ProgressDialog initShowProgressDialog() {
		return ProgressDialog.show(this, "", "请稍后", true);
	}

	private void hideProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	/**
	 * 生成分享的字符串
	 */
	private String obtainContent(ECouponDetail ecoupon) {
		String[] templates = getResources().getStringArray(R.array.share_content_for_sina_weibo);

		// Math.random is in [0, 1), so the index stays within 0..length-1. Example: 3 templates
		// and 0.7 give 2.1, which truncates to 2.
		int randomIndex = (int) (Math.random() * templates.length);

		String ret = templates[randomIndex];
		ret = ret.replace("$name", ecoupon.getTitle());
		ret = ret.replace("$price", ecoupon.getPrice());
		ret = ret.replace("$orig_price", ecoupon.getFaceValue());
		ret = ret.replace("$discount", ecoupon.getDiscount());
		// Without store detail, the $store placeholder stays in the text.
		if (ecoupon.getStoreDetail() != null) {
			ret = ret.replace("$store", ecoupon.getStoreDetail().getStoreName());
		}

		return ret;
	}

	private String obtainContent(String title) {
		return getString(R.string.share_content_for_sina_weibo).replace("$name", title);
	}

	/**
	 * 获取H5分享的地址
	 */
	private String getH5ItemUrl(ECouponDetail ecoupon) {
		String url = GlobalConfig.getShareItemUrl();
		// Example: a base URL and auction id 123 give base + "?v=0&id=123".
		return url + "?v=0" + "&id=" + ecoupon.getAuctionId();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: 37 characters leave "63字". A brief overflow before truncation shows 0 instead
		// of a negative number.
		int leftLimi = getContentLimit() - s.length();
		if (leftLimi < 0) {
			leftLimi = 0;
		}
		leftLetters.setText(String.valueOf(leftLimi) + "字");
	}

	@Override
	public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
		if (cs.length() > getContentLimit()) {
			// Fires only when the text is already over the limit before a change.
			UiHelper.showToast(getString(R.string.feedback_tip_max_letters), true);
		}
	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {
		// Keeps the first 100 characters; for example, pasting 120 keeps 100 and puts the cursor
		// at the end. The setText call re-enters this watcher, but the length is then exactly the
		// limit, so it stops.
		if (cs.length() > getContentLimit()) {
			synchronized (mEditText) {
				mEditText.setText(cs.subSequence(0, getContentLimit()));
				mEditText.setSelection(getContentLimit());
			}
		}
	}

	private int getContentLimit() {
		return MAX_LETTERS_LIMIT_COUNT;
	}
}
