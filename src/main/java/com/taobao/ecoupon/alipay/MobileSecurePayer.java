/*
 * Binds to a remote payment service in another installed package, waits on a background thread
 * until the binding arrives, then runs one payment through it and reports to a SecurePayListener.
 * pay() sets mbPaying so a second call is refused until the worker thread finishes. The worker
 * waits on lock, which onServiceConnected notifies after setting mAliPay. While the remote Pay
 * call runs, mCallback is registered so the service can start activities through mContext.
 * PayResult splits the returned string into fields, and ErrorCode maps a numeric status to a
 * message.
 */
package com.taobao.ecoupon.alipay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.IAliPay;
import com.alipay.android.app.IRemoteServiceCallback;

import java.util.List;

public class MobileSecurePayer {
	private static volatile MobileSecurePayer instance;
	/**
	 * Creates the single instance on first use; every caller then shares the same mAliPay,
	 * mbPaying and mContext.
	 */
	public static MobileSecurePayer getInstance() {
		if (instance == null) {
			instance = new MobileSecurePayer();
		}
		return instance;
	}
	static String TAG = "MobileSecurePayer";
	/**
	 * Monitor shared by onServiceConnected, which notifies it, and the worker thread in pay(),
	 * which waits on it.
	 */
	Integer lock = 0;
	volatile IAliPay mAliPay = null;
	boolean mbPaying = false;
	private static final long BIND_TIMEOUT = 10000;
	/**
	 * Sent as the third argument of every Pay call.
	 */
	private String mPartnerID = "PARNTER_TAOBAO_ORDER";
	Context mContext = null;
	/**
	 * 判断remote service是否存在
	 */
	public static boolean isMobile_spExist(Context context) {
		// Scans every installed package for a case-insensitive match of the service package name,
		// stopping at the first hit; returns false when none matches.
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		boolean isExist = false;
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equalsIgnoreCase("com.alipay.android.app")) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	private MobileSecurePayer() {
	}
	/**
	 * connection with Alipay service
	 */
	private ServiceConnection mAliPayConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// notify must be called while holding lock; the waiting thread then rechecks mAliPay
			// after it wakes.
			synchronized (lock) {
				mAliPay = IAliPay.Stub.asInterface(service);
				lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the proxy makes the next pay() bind again.
			mAliPay = null;
		}
	};
	/**
	 * Returns false at once if a payment is already running or binding fails, otherwise true; the
	 * outcome reaches listener later, from the worker thread and not the UI thread.
	 */
	public boolean pay(final String tradeNO, final String externToken,
			Context context, final SecurePayListener listener) {
		boolean bRet = true;
		if (mbPaying) {
			bRet = false;
		} else {
			mbPaying = true;
			mContext = context;
			// 如果返回空则未绑定服务，绑定服务
			if (mAliPay == null) {
				Intent bindIntent = new Intent(IAliPay.class.getName());
				bindIntent.setPackage("com.alipay.android.app");
				// 绑定不上时不再等待，改用wap支付
				if (!mContext.getApplicationContext().bindService(
						bindIntent,
						mAliPayConnection, Context.BIND_AUTO_CREATE)) {
					// Reset so a later call can try again.
					mbPaying = false;
					listener.onPayFailed("bindService failed");
					return false;
				}
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 如果获取到的服务对象为空，则在此进行阻塞等待操作，连不上时不再等待
						long end = System.currentTimeMillis() + BIND_TIMEOUT;
						synchronized (lock) {
							while (mAliPay == null && System.currentTimeMillis() < end) {
								lock.wait(BIND_TIMEOUT);
							}
						}
						// Thrown so the catch reports onPayFailed and the finally clears mbPaying.
						if (mAliPay == null) {
							throw new RemoteException("Alipay service not connected");
						}

						if (mCallback == null) {
							return;
						}
						// The callback is registered only around the blocking Pay call, so the
						// service can launch screens only while this payment runs.
						mAliPay.registerCallback(mCallback);
						// call Alipay service
						String strRet = mAliPay.Pay(tradeNO, externToken,
								mPartnerID);
						mAliPay.unregisterCallback(mCallback);
						
						// The raw result string is passed on; PayResult can parse it.
						listener.onPayFinish(strRet);

					} catch (Exception e) {
						e.printStackTrace();
						listener.onPayFailed(e.toString());
					} finally {
						mbPaying = false;
					}
					
					// Unbinds after every attempt; IllegalArgumentException is what unbindService
					// throws when the connection is not registered.
					try {
						mContext.getApplicationContext().unbindService(mAliPayConnection);
						// 解绑后不会收到onServiceDisconnected，下次支付重新绑定
						mAliPay = null;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		return bRet;
	}

	/**
	 * async deal with callbacks from Alipay */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        // Builds an explicit MAIN intent for the class the service names, adds the caller pid as
        // "CallingPid" to the given or a new bundle, and starts it from mContext.
        public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException {
                Intent intent = new Intent(Intent.ACTION_MAIN,null);
                if ( bundle == null ){
                        bundle = new Bundle();
                }
                
                try {
                    bundle.putInt("CallingPid", iCallingPid);
                    intent.putExtras(bundle);
                }catch ( Exception e ) {
                        e.printStackTrace();
                }
                
                intent.setClassName(packageName, className);
                mContext.startActivity(intent);
        }
	};

	public static class PayResult {
		private String resultCode;
		private String memo;
		private String tradeNo;
		private String externToken;
		private String partner;
		private String success;
		private String signType;
		private String sign;
		/**
		 * Example: ret resultStatus={9000};memo={ok};result={trade_no="t1"&sign="s"} gives
		 * resultCode "9000", memo "ok", tradeNo "t1", sign "s" and null for the missing keys. ret
		 * must hold a closed result={...} block; otherwise result is null and the following pickup
		 * calls throw NullPointerException.
		 */
		public PayResult(String ret) {
			resultCode = pickup(ret, "resultStatus={", "};");
			memo = pickup(ret, "memo={", "};");
			String result = pickup(ret, "result={", "}");
			tradeNo = pickup(result, "trade_no=\"", "\"");
			externToken = pickup(result, "extern_token=\"", "\"");
			partner = pickup(result, "partner=\"", "\"");
			success = pickup(result, "success=\"", "\"");
			signType = pickup(result, "sign_type=\"", "\"");
			sign = pickup(result, "sign=\"", "\"");
		}
		/**
		 * Returns the text between the first key and the next endflg after it, or null if either
		 * is missing; e.g. pickup("a={x};", "a={", "};") returns "x".
		 */
		private String pickup(String ret, String key, String endflg) {
			int index = ret.indexOf(key);
			String result = null;
			if (index != -1) {
				int end = ret.indexOf(endflg, index + key.length());
				if (end != -1) {
					result = ret.substring(index + key.length(), end);
				}
			}
			return result;
		}
		public String getResultCode() {
			return resultCode;
		}
		public String getMemo() {
			return memo;
		}
		public String getTradeNo() {
			return tradeNo;
		}
		public String getExternToken() {
			return externToken;
		}
		public String getPartner() {
			return partner;
		}
		public String getSuccess() {
			return success;
		}
		public String getSignType() {
			return signType;
		}
		public String getSign() {
			return sign;
		}
	}

	/**
	 * A non-numeric result throws NumberFormatException; codes not listed keep the default failure
	 * message.
	 */
	public String ErrorCode(String result) {
		int resultCode = Integer.parseInt(result);
		String resultinfo = "支付失败，请稍候再试";
		switch (resultCode) {
		case 6001:
			resultinfo = "用户中途取消支付操作";
			break;		
		case 6000:
			resultinfo = "支付服务正在进行升级操作";
			break;
		case 4000:
			resultinfo = "系统异常，支付失败";
			break;
		case 4001:
			resultinfo = "数据格式不正确，支付失败";
			break;
		case 4003:
			resultinfo = "该用户绑定的支付宝账户被冻结或不允许支付";
			break;
		case 4004:
			resultinfo = "该用户已解除绑定";
			break;
		case 4005:
			resultinfo = "绑定失败或没有绑定";
			break;
		case 4006:
			resultinfo = "订单支付失败";
			break;
		case 4010:
			resultinfo = "重新绑定账户";
			break;
		}
		return resultinfo;
	}

}
