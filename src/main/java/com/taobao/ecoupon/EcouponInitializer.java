/*
 * Runs one-time application startup: a synchronous pass on the calling thread, then a background
 * thread. Each pass does process-wide steps and, only in the main process, app steps such as
 * config, storage, push registration and device registration. Separately, it reference-counts the
 * TBS statistics library so that its first user initializes it and the last one to leave releases
 * it. All public entry points are synchronized on the class.
 */
package com.taobao.ecoupon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taobao.cli.util.Environment;
import com.taobao.ecoupon.model.UpdateHelper;
import com.taobao.ecoupon.service.PushMessageReceiver;
import com.taobao.ecoupon.storage.StorageHelper;
import com.taobao.ecoupon.transaction.SendDeviceInfoTransaction;
import com.taobao.ecoupon.transaction.SendPushTokenTransaction;
import com.taobao.ecoupon.transaction.appkey.AppKeyHolder;
import com.taobao.ecoupon.transaction.citys.DatabaseHelper;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.locallife.joybaselib.joyserviceproxies.PushProxy;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.locallife.joybaselib.utils.ProcessInfo;
import com.taobao.statistic.TBS;
import com.taobao.wireless.android.utils.Build;

public class EcouponInitializer {

	/**
	 * Number of initTBS calls not yet balanced by uninitTBS.
	 */
	static volatile int sTBSInitCount = 0;

	/**
	 * Set only after both passes have started; because initialize is synchronized, later callers
	 * see it and return at once.
	 */
	static volatile boolean isInitialized = false;

	public synchronized static void initialize(final Context context,
			ECouponApplication app) {
		if (isInitialized) {
			return;
		}
		// The background thread starts only after the synchronous steps finish, so whatever they
		// set up is ready for it.
		doInitSync(context);
		doInitAsync(context);
		isInitialized = true;
	}
	/**
	 * 由需要TBS的地方去初始化
	 * @param context
	 */
	public synchronized static void initTBS(final Context context) {
		// Only the step from 0 to 1 calls into TBS. For example, three initTBS calls initialize
		// once and need three uninitTBS calls before release.
		if (0 == sTBSInitCount) {
			doInitTBS(context);
		}
		sTBSInitCount++;
	}

	/**
	 * 由需要TBS的地方去反初始化
	 */
	public synchronized static void uninitTBS() {
		// The count never goes below zero; when it is already zero, TBS.uninit still runs.
		if (sTBSInitCount > 0) {
			sTBSInitCount--;
		}
		if (0 == sTBSInitCount) {
			doUnitTBS();
		}
	}

	private static void doInitAsync(final Context context) {
		new Thread() {
			public void run() {
				doInitCommonWithAsync(context);
				doInitServiceWithAsync(context);
				doInitAppWithAsync(context);
				super.run();
			}
		}.start();
	}

	private static void doInitCommonWithAsync(final Context context) {

	}

	private static void doInitServiceWithAsync(final Context context) {

	}

	private static void doInitAppWithAsync(final Context context) {
		// Device registration and the update helper run off the calling thread, and only in the
		// main process.
		if (isInApp(context)) {
			registerDevice(context);
			UpdateHelper.initUpdateHelper(context);
		}
	}

	private static void doInitSync(final Context context) {
		doInitCommon(context);
		doInitService(context);
		doInitApp(context);
	}

	private static void doInitCommon(final Context context) {
		JoyPrint.closePrint();
	}

	private static void doInitService(final Context context) {

	}

	private static void doInitApp(final Context context) {
		// GlobalConfig.init stores the context that the GlobalConfig getters read, so it must run
		// before any of those getters is used. Environment takes the app key, secret and ttid from
		// AppKeyHolder.
		if (isInApp(context)) {
			UiHelper.init(context);
			StorageHelper.init(context);
			GlobalConfig.init(context);
			Build.init(context);
			Environment.init(context, AppKeyHolder.getAppKey(),AppKeyHolder.getAppSecret(),AppKeyHolder.getTtid());
			registerPushMessage(context);
			DatabaseHelper.init(context);
		}
	}

	private static boolean isInApp(final Context context) {
		return context.getPackageName().equals(
				ProcessInfo.getCurrentProcessName(context));
	}

	private static void registerDevice(final Context context) {
		SendDeviceInfoTransaction.sendDeviceInfo(context);
	}

	/**
	 * The push service delivers through a PendingIntent aimed at PushMessageReceiver;
	 * FLAG_UPDATE_CURRENT keeps an existing matching intent and updates its extras. The token is
	 * sent on a fresh thread so the callback returns at once.
	 */
	private static void registerPushMessage(final Context context) {
		Intent intent = new Intent(context, PushMessageReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PushProxy.startPushService(context,
				new PushProxy.IntentPushProxyCallBack() {
					@Override
					public void onRegisterComplete(final String appToken) {
						new Thread() {
							public void run() {
								SendPushTokenTransaction.sendPushToken(context,
										appToken);
							}
						}.start();
					}
				}, pendingIntent, null);
	}

	/**
	 * Environment, key and channel are set before TBS.init is called.
	 */
	private static void doInitTBS(final Context context) {
		TBS.setEnvironment(context);
		TBS.setKey(AppKeyHolder.getAppKey(), AppKeyHolder.getAppSecret());
		TBS.setChannel(AppKeyHolder.getTtid());
		TBS.init();
	}

	private static void doUnitTBS() {
		TBS.uninit();
	}
}
