/*
 * Posts the device's type, resolution and sType to the device-info API through RpcHelper's
 * statistic-header call, passing NaN for its two numeric arguments. The response is discarded.
 */
package com.taobao.ecoupon.transaction;

import android.content.Context;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendDeviceInfoTransaction {
	public static void sendDeviceInfo(Context context) {
		List<NameValuePair> paramList = generateParameters(context);
		RpcHelper
				.invokeRpcWithStatisticHeader(
						GlobalConfig.getSendDeviceInfoApiUrl(), paramList,
						Double.NaN, Double.NaN);
	}

	private static List<NameValuePair> generateParameters(Context context) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(context);
		// When DeviceInfo returns null, the request is still sent, but with an empty parameter
		// list.
		if (deviceInfo != null) {
			paramList.add(new BasicNameValuePair("deviceType", deviceInfo
					.getDeviceType()));
			paramList.add(new BasicNameValuePair("resolution", deviceInfo
					.getResolution()));
			paramList.add(new BasicNameValuePair("sType", deviceInfo.getSType()));
		}
		return paramList;
	}
}
