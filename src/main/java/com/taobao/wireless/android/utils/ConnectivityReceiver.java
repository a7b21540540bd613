/*
 * A single shared receiver that, when neither mobile nor wifi is connected, either calls a
 * registered disconnect callback or shows a long toast asking the user to check the network.
 */
package com.taobao.wireless.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.taobao.ecoupon.R;

public class ConnectivityReceiver extends BroadcastReceiver {
	private ConnectionDisconnectCallback callback;
	private boolean useCallback = false;// 是否使用回调,false表示使用提示.
	private static ConnectivityReceiver instance;

	private ConnectivityReceiver() {

	}

	/**
	 * Lazily creates the one instance on the first call; every later call returns that same
	 * object, so settings persist across registrations.
	 */
	public static ConnectivityReceiver getInstance() {
		if (instance == null) {
			instance = new ConnectivityReceiver();
		}
		return instance;
	}

	public void setConnectionDisconnectCallback(
			ConnectionDisconnectCallback cb) {
		// A null callback is ignored and leaves the current mode unchanged.
		if (cb != null) {
			this.callback = cb;
			this.useCallback = true;
		}
	}

	public void setNotifyWithoutCallback() {
		// Switches back to the toast; the stored callback is kept but not called.
		this.useCallback = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Counts as offline only when both mobile and wifi report not connected; a device without
		// one of them has no info for it.
		if ((mobNetInfo == null || !mobNetInfo.isConnected())
				&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
			 if(this.useCallback){
				 if(this.callback != null){
					 this.callback.onDisconnect();
				 }
			 }else{
				 Toast.makeText(context, R.string.network_error_check_hint,
						 Toast.LENGTH_LONG).show();
			 }
		}

	}

	public interface ConnectionDisconnectCallback {
		public void onDisconnect();
	}
}
