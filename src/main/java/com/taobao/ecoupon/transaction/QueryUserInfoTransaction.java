/*
 * Fetches the current user's profile from the query-user-info endpoint and loads it into UserInfo.
 * queryUserInfo builds the request parameters through generateParameters and sends them with
 * RpcHelper's retrying statistic-header call. It parses the body as JSON and hands it to
 * UserInfo.updateFromJson. It returns false when no response arrives or the body is not valid
 * JSON.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryUserInfoTransaction 
{
	private static final String PREFIX = "A2723CD4C4ED9CB59FA5C4725256576E";
	private static final int[] KEY = new int[] {0x00000000, 0x00000000, 0x00000000, 0x00000000};
	
	/**
	 * Query user info and store the result in UserInfo.
	 * 
	 * @return true if UserInfo was updated from the response
	 */
	public static boolean queryUserInfo(String sid, String deviceId) 
	{
		List<NameValuePair> prameters = generateParameters(sid, deviceId);
		// NaN coordinates make the statistic header fall back to the located position, if there is
		// one, for Use-X and Use-Y.
		String response = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getQueryUserInfoApiUrl(), prameters, Double.NaN, Double.NaN);
		if (response == null) {
			return false;
		} 
		boolean success = false;
		try {
			JSONObject json = new JSONObject(response);
			success = UserInfo.updateFromJson(json);
		} catch (JSONException e) {
			success = false;
		}
		return success;
	}
	
	private static List<NameValuePair> generateParameters(String sid, String deviceId) 
	{
		List<NameValuePair> prameters = new ArrayList<NameValuePair>();
		prameters.add(new BasicNameValuePair("sid", sid));
		try {
			// tquid is the decrypted prefix plus the device id, TEA-encrypted
			String tquid = Obfuscator.decrypt(PREFIX) + deviceId;
			tquid = Encrypt.encryptByTea(tquid, KEY);
			prameters.add(new BasicNameValuePair("tquid", tquid));
		} catch (Exception e) {
		}
		return prameters;
	}
}
