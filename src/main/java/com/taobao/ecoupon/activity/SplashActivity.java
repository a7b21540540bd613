/*
 * Shows the splash layout for at least three seconds, then opens a page chosen by a start-type
 * extra and closes itself. onCreate starts a background auto-login from the stored user; it runs
 * on its own and is not awaited. onCreateHeadline initializes TBS and starts the timer thread.
 * That thread posts INIT_FINISHED_MESSAGE to mHandler, whose handleMessage calls doInited to open
 * the next page.
 */
package com.taobao.ecoupon.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.EcouponInitializer;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.storage.UserSharedPrefStorage;
import com.taobao.ecoupon.storage.UserStorage;
import com.taobao.ecoupon.storage.UserStorage.User;
import com.taobao.ecoupon.transaction.AutoLoginParser;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.mtop.api.impl.LoginServiceImpl;
import com.taobao.statistic.TBS;

/**
 * 初始化界面
 * 
 */
public class SplashActivity extends BaseActivity {
	/**
	 * These are the values of the push-start extra that doInited switches on; an absent extra
	 * means START_MAIN.
	 */
	public static final int START_MAIN = 0;
	public static final int START_DETAIL = 1;
	public static final int START_ORDER = 2;
	public static final int START_WEB = 3;

	static final long SPLASH_SCREEN_TIME = 3000;

	static final int INIT_FINISHED_MESSAGE = 2;

	long startTime = -1;

	/** Set in onDestroy; the timer's message then opens no page. */
	private boolean mDestroyed = false;
	
	/**
	 * Number of auto-login attempts; each failed attempt waits one second before the next.
	 */
	private static final int MAX_RETRY_LIMIT = 3;

	/**
	 * 本地用户信息存储
	 */
	private UserStorage mUserStorage;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_FINISHED_MESSAGE:
				// A splash closed by Back or destroyed by a rotation opens nothing.
				if (!isFinishing() && !mDestroyed) {
					doInited();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		tryAutoLogin();
	}

	@Override
	protected void onCreateHeadline() {
		EcouponInitializer.initTBS(getApplicationContext());
		init();
	}

	@Override
	protected String getPageName() {
		return "启动界面";
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	private void doInited() {
		int startType = START_MAIN;
		Intent intent = getIntent();
		if(intent!=null)		
			startType = intent.getIntExtra(getString(R.string.push_start_intent), START_MAIN);
		
		// START_DETAIL opens the coupon detail for the pushed id, and START_ORDER and START_WEB
		// open nothing. START_MAIN or any unknown value opens NearbyActivity. The splash finishes
		// in every case.
		switch (startType) {
		case START_DETAIL:
			String id = intent.getStringExtra(getString(R.string.push_start_param));
			startDetail(id);
			break;
		case START_ORDER:
			
			break;
		case START_WEB:
			
			break;
		default :
			startActivity(new Intent(getApplication(), NearbyActivity.class));
			break;
		}
		
		finish();
	}

	/**
	 * 启动时尝试自动登录，从本地存储中取用户信息并尝试登录
	 */
	private void tryAutoLogin() {
		// 从本地存储获取用户信息
		mUserStorage = new UserSharedPrefStorage();
		User user = mUserStorage.getUser();
		// Auto-login is tried only for a stored user who chose it and has both a token and a
		// username; otherwise no login is attempted.
		if (user != null && user.isAutoLogin()
				&& !TextUtils.isEmpty(user.getToken())
				&& !TextUtils.isEmpty(user.getUsername())) {
			// 直接开始请求登录接口，不再检查是否有网络连接！
			doAutoLogin(user);
		}
	}

	/**
	 * 如果进程启动时本地已保存登陆用户token，则尝试自动登陆
	 * 
	 * @param user
	 *            用户信息
	 */
	private void doAutoLogin(final User user) {
		new AsyncTask<String, Void, Boolean>() {

			protected void onPostExecute(Boolean isSuccessful) {
				if (isSuccessful) {
					// The stored user is saved again only when the parser reports success; the
					// saved object is the same user that was passed to the parser.
					mUserStorage.saveUser(user);
				}
				super.onPostExecute(isSuccessful);
			}

			@Override
			protected Boolean doInBackground(String... nicks) {

				return doAutoLoginInternal(nicks[0], user);
			}

		}.execute(user.getUsername());
	}

	/**
	 * 进入自动登录的后台执行函数。
	 * 
	 * @param nick
	 *            登录昵称
	 * @param user
	 *            用户
	 * @return 登录是否成功
	 */
	private boolean doAutoLoginInternal(String nick, User user) {
		final String appKey = SecurityInfo.getSecurityInfo().getAppKey();
		LoginServiceImpl loginService = new LoginServiceImpl();
		// Only a null response or an exception leads to a retry after one second. The first
		// non-null response is parsed and its result returned, even when false, so at most three
		// calls are made.
		for (int i = 0; i < MAX_RETRY_LIMIT; i++) {
			try {
				// The timestamp is sent in whole seconds as a decimal string.
				long t = System.currentTimeMillis() / 1000;
		        String tStr = String.valueOf(t);
				ApiResponse response = loginService.autoLogin(user.getToken(),
						null, appKey, tStr);
				if (response != null) {
					return AutoLoginParser.parseLoginResp(response, false,
							user);
				} else {
					SystemClock.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SystemClock.sleep(1000);
			}
		}
		return false;
	}

	private void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				startTime = System.currentTimeMillis();
				TBS.Page.create(getPageName());
				TBS.Page.enter(getPageName());
				// Time spent in the TBS calls counts toward the three seconds: if they take 400
				// ms, the thread sleeps 2600 ms, and past 3000 ms it sleeps only 1 ms.
				long timeLast = System.currentTimeMillis() - startTime;
				if (timeLast < SPLASH_SCREEN_TIME) {
					SystemClock.sleep(SPLASH_SCREEN_TIME - timeLast);
				} else {
					SystemClock.sleep(1);
				}

				// mHandler was created with the activity on the thread that built it, so doInited
				// runs there rather than on this worker thread.
				mHandler.sendEmptyMessage(INIT_FINISHED_MESSAGE);
			}
		}).start();

	}
	
	private void startDetail(String id) {
		// An empty or missing id shows a toast and opens nothing; doInited still finishes the
		// splash.
		if (!TextUtils.isEmpty(id)) {
			startActivity(new Intent(getApplication(),
					ECouponDetailActivity.class).putExtra(
					getString(R.string.query_store_ecoupon_extra_auctionid), id));
		} else {
			UiHelper.showToast("无效的商品ID", true);
		}
	}

	class SplashHandler implements Runnable {

		public void run() {
			startActivity(new Intent(getApplication(), MainActivity.class)); // 跳转到指定页面
			finish();
		}
	}

}
