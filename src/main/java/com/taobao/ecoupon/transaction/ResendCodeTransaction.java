/*
 * Asks the server to resend an order's code and reports whether it worked. resendCode sends sid
 * and orderId as query parameters through RpcHelper's retrying call. It shows the server's
 * detail.message as a toast and returns true only when detail.success equals 1.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.uihelper.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResendCodeTransaction 
{
	public static boolean resendCode(String sid, String orderId) 
	{
		List<NameValuePair> prameters = generateParameters(sid, orderId);
		
		String response = null;
		response = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getResendCodeApiUrl(), prameters, Double.NaN, Double.NaN);
		if (response == null) {
			return false;
		}
		
		boolean success = false;
		try {
			JSONObject json = new JSONObject(response);
			JSONObject detail = json.getJSONObject("detail");
			// getString throws when message is missing, so such a response yields false without a
			// toast; optInt returns 0 for an absent success, which also gives false.
			String message = detail.getString("message");
			UiHelper.showToast(message, true);
			success = detail.optInt("success") == 1;
		} catch (JSONException e) {
			success = false;
		}
		
		return success;
	}
	
	private static List<NameValuePair> generateParameters(String sid, String orderId) 
	{
		List<NameValuePair> prameters = new ArrayList<NameValuePair>();
		prameters.add(new BasicNameValuePair("sid", sid));
		prameters.add(new BasicNameValuePair("orderId", orderId));
		return prameters; 
	}
}
