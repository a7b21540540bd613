/*
 * Registers a push token with the server by posting the token, the app type and, when present, the
 * device's tquid to the push-token API. The RpcHelper response is ignored.
 */
package com.taobao.ecoupon.transaction;

import android.content.Context;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendPushTokenTransaction {
	public static void sendPushToken(Context context, String pushToken) {
		List<NameValuePair> paramList = generateParameters(context, pushToken);
		RpcHelper.invokeRpc(GlobalConfig.getSendPushTokenApiUrl(), paramList);
	}

	private static List<NameValuePair> generateParameters(Context context,
			String pushToken) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(context);
		// The result of getDeviceInfo is dereferenced without a check here, so it must be non-null
		// for this call to succeed.
		String tquId = deviceInfo.getTquid();
		// If there is no tquid, the pair is left out entirely rather than sent with a null value.
		if (tquId != null) {
			paramList.add(new BasicNameValuePair("tquid", tquId));
		}
		paramList.add(new BasicNameValuePair("token", pushToken));
		paramList.add(new BasicNameValuePair("appType", GlobalConfig
				.getAppType()));
		return paramList;
	}
}
