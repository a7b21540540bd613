/*
 * Fetches the category content with no request parameters and no position, and returns it as a
 * JSON object, or null when the request returns null or the body is not a JSON object.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCategoryContentTransaction {
	public static JSONObject queryCodeListInfo() {
		JSONObject result = null;
		String resp = RpcHelper.invokeRpcWithStatisticHeader(
				GlobalConfig.getQueryCategorysApiUrl(), null, Double.NaN,
				Double.NaN);
		if (resp != null) {
			try {
				result = new JSONObject(resp);
			} catch (JSONException e) {
				result = null;
			}

		}
		return result;
	}
}
