/*
 * Pays for an order either through the installed secure-pay service or through a web payment page,
 * then routes the user on. pay() stores the activity in static mActivity, which every later step
 * uses. securePay hands the trade to MobileSecurePayer and falls back to wapPay on failure; on
 * finish, gotoMain opens PersonActivity and asks it to check the order's status.
 */
package com.taobao.ecoupon.alipay;

import android.app.Activity;
import android.content.Intent;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.PayActivity;
import com.taobao.ecoupon.activity.PersonActivity;

public class PayECoupon {
	private static Activity mActivity;

	/**
	 * 发起支付
	 * 
	 * @param activity
	 * @param sid
	 *            alipay sid
	 * @param tradeNo
	 *            alipay trade no
	 * @param bizOrderId
	 *            ecoupon order id
	 * @param nextUrl
	 *            the url of wap page.
	 * @param helpPay
	 *            whether pay for others
	 */
	public static void pay(Activity activity, String sid, String tradeNo,
			String bizOrderId, String nextUrl, boolean helpPay) {
		// Overwritten on each call, so callbacks from an earlier payment use the activity stored
		// last.
		mActivity = activity;
		// Paying for someone else always goes to the web page.
		if (!helpPay && MobileSecurePayer.isMobile_spExist(mActivity)) {
			PayECoupon.securePay(sid, tradeNo, bizOrderId, nextUrl);
		} else {
			PayECoupon.wapPay(bizOrderId, nextUrl);
		}
	}

	private static void gotoMain(final String bizOrderId) {
		// Posted to the UI thread because onPayFinish runs on MobileSecurePayer's worker thread.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mActivity, PersonActivity.class);
				// Reuses an existing PersonActivity and closes the screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(mActivity.getString(R.string.check_order_status_order_id), bizOrderId);
				intent.putExtra(mActivity.getString(R.string.check_order_status), true);
				mActivity.startActivity(intent);
			}
		});
	}

	private static void securePay(final String sid, String tradeNo,
			final String bizOrderId, final String nextUrl) {

		MobileSecurePayer msp = MobileSecurePayer.getInstance();

		// sid goes in as the externToken argument. If a payment is already running, msp.pay
		// returns false without calling the listener, so neither branch runs.
		msp.pay(tradeNo, sid, mActivity, new SecurePayListener() {

			@Override
			public void onPayFinish(String ret) {
				gotoMain(bizOrderId);
			}

			@Override
			public void onPayFailed(String result) {
				PayECoupon.wapPay(bizOrderId, nextUrl);
			}
		});
	}

	private static void wapPay(String bizOrderId, String nextUrl) {
		// 使用wap控件提供的支付
		if (isStringValid(nextUrl)) {
			Intent intent = new Intent(mActivity, PayActivity.class);
			intent.putExtra(
					mActivity
							.getString(R.string.check_order_status_order_id),
					bizOrderId);
			intent.putExtra(mActivity.getString(R.string.pay_extra_url),
					nextUrl);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
		}
	}

	private static boolean isStringValid(String str) {
		if (null != str && !str.equals("")) {
			return true;
		} else {
			return false;
		}
	}
}
