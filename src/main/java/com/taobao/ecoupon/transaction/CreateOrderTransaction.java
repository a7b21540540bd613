/*
 * Wraps order-service calls for placing and paying for trades. Most public methods retry through a
 * fresh OrderServiceApiImpl up to RpcHelper.RETRY_LIMIT times, but only when a call returns null.
 * A normal trade first queries the trade to read promotion ids from promInfo, then creates it. A
 * group (Ju) trade first joins the group to obtain a URL-decoded key, then queries and creates the
 * trade with that key. isSucceed treats a response as successful when any ret code starts with
 * "SUCCESS::", and an unsuccessful response is handed back rather than retried.
 */
package com.taobao.ecoupon.transaction;

import android.text.TextUtils;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.ECouponConfirmDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.mtop.api.impl.OrderServiceApiImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderTransaction {
	/**
	 * Sentinel that getPayUrl returns in place of a URL; callers test for it with needRelogin.
	 */
	private static String NEED_RELOGIN = "NEED_RELOGIN";
	public static ApiResponse createNormalTrade(String itemId, String quantity, String mobile, String skuId, String helpPay, String checkCode) {
		OrderServiceApiImpl impl = new OrderServiceApiImpl();
		// A null response uses up one attempt. After RETRY_LIMIT null responses the method returns
		// null, and each new round repeats queryTrade before createTrade.
		for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
			ApiResponse apiResponse = impl.queryTrade(UserInfo.getSid(), itemId,
					quantity, skuId, null);
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return apiResponse;
			}
			String data = apiResponse.getData().toString();
			String splitOrderPromId = "";
			String umpShopPromId = "";
			if (data != null) {
				// A JSON error is only printed, so the ids stay empty and the plain createTrade
				// overload is used.
				try {
					JSONObject obj = new JSONObject(data);
					JSONArray promInfo = obj.getJSONArray("promInfo");
					int length = promInfo.length();
					for (int j = 0; j < length; j++) {
						JSONObject object = promInfo.getJSONObject(j);
						// getString throws when an entry lacks "key", which ends the scan but
						// keeps any ids already found. If a key repeats, the last value wins.
						if (object.getString("key").equals("umpItemPromId")) {
							splitOrderPromId = object.optString("value");
						}
						if (object.getString("key").equals("umpShopPromId")) {
							umpShopPromId = object.optString("value");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Example: promInfo [{key:"umpShopPromId", value:"88"}] leaves splitOrderPromId as ""
			// and umpShopPromId as "88". Since not both are empty, the extended overload gets both
			// ids plus "0".
			if (TextUtils.isEmpty(splitOrderPromId) && TextUtils.isEmpty(umpShopPromId)) {
				apiResponse = impl.createTrade(UserInfo.getSid(), itemId,
						quantity, skuId, mobile, null, helpPay, checkCode);
			} else {
				apiResponse = impl.createTrade(UserInfo.getSid(), itemId,
						quantity, skuId, mobile, null, helpPay, splitOrderPromId, umpShopPromId, "0", checkCode);
			}
			if (apiResponse == null) {
				continue;
			}
			// Whether createTrade succeeded or not, its response goes back to the caller; only
			// null leads to another round.
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return apiResponse;
			}
			return apiResponse;
		}
		return null;
	}

	/**
	 * alipay接口，根据taobao orderId获取到支付宝的orderId
	 * 
	 * @param orderId
	 *            taobao orderId
	 * @return alipay orderId
	 */
	public static String getAlipayTradeNo(String orderId) {
		String alipayOrderId = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		// Single call with no retry loop; both NaN values are passed to RpcHelper as they are. The
		// result is null when there is no response or the JSON fails to parse, and "" when detail
		// has no alipayTradeNo.
		String json = RpcHelper.invokeRpcWithStatisticHeader(
				GlobalConfig.getAlipayTradeNoApiUrl(), params, Double.NaN, Double.NaN);
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				JSONObject detail = obj.getJSONObject("detail");
				alipayOrderId = detail.optString("alipayTradeNo");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return alipayOrderId;
	}

	/*
	 * 查询订单详情
	 */
	public static ECouponConfirmDetail getTradeConfirmDetail(String itemId, String quantity, String skuId, String tgKey) {
		OrderServiceApiImpl impl = new OrderServiceApiImpl();
		for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
			ApiResponse apiResponse = impl.queryTrade(UserInfo.getSid(), itemId,
					quantity, skuId, tgKey);
			// A new detail is built on every attempt. On a null response it is dropped, so after
			// all attempts the method returns null, not a detail.
			ECouponConfirmDetail detail = new ECouponConfirmDetail();
			detail.apiResponse = apiResponse;
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				detail.apiResponse = apiResponse;
				return detail;
			}
			String data = apiResponse.getData().toString();
			if (data != null) {
				try {
					JSONObject obj = new JSONObject(data);
					JSONObject itemInfo = obj.getJSONObject("itemInfo");
					JSONArray promInfo = obj.getJSONArray("promInfo");
					// createFromJson replaces the object, so apiResponse has to be set again
					// before returning.
					detail = ECouponConfirmDetail.createFromJson(itemInfo,
							promInfo);
					JSONObject extInfo = obj.optJSONObject("extInfo");
					if (extInfo != null) {
						String checkCodeUrl = extInfo.optString("checkCode");
						detail.setCheckCodeUrl(checkCodeUrl);
					}

					detail.apiResponse = apiResponse;
					return detail;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/*
	 * 获取PayUrl
	 */

	public static String getPayUrl(String orderId) {
		OrderServiceApiImpl impl = new OrderServiceApiImpl();
		for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
			ApiResponse response = impl.getPayUrl(UserInfo.getSid(), orderId, "0");
			if (response == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(response)) {
				// On failure the caller gets the sentinel when ApiResponseParser reports a
				// re-login is needed, and null otherwise. A JSON error instead leads to another
				// attempt.
				return ApiResponseParser.needRelogin(response) ? NEED_RELOGIN : null;
			}
			try {
				JSONObject obj = new JSONObject(response.getData().toString());
				// Returns "" rather than null when alipayUrl is absent.
				return obj.optString("alipayUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static boolean needRelogin(String url) {
		// Checking for empty first keeps a null url from reaching equals.
		return !TextUtils.isEmpty(url) && url.equals(NEED_RELOGIN);
	}

	/**
	 * 加入聚划算的团，获取解码后的tg_key
	 * 
	 * @param sid
	 * @param itemId
	 * @return 返回的tg_key
	 */
	public static String queryTgKeyForJu(String sid, String itemId) {

		OrderServiceApiImpl impl = new OrderServiceApiImpl();
		for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
			// The sid argument is not used; the session id always comes from UserInfo.
			ApiResponse apiResponse = impl.joinJuGroup(UserInfo.getSid(),
					itemId);
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return null;
			}
			try {
				JSONObject obj = new JSONObject(apiResponse.getData()
						.toString());
				String tgKey = obj.optString("key");
				// The key arrives URL-encoded. Example: "a%2Bb" decodes to "a+b". A missing key
				// gives "", which decodes to "".
				return URLDecoder.decode(tgKey, "UTF-8");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 提交聚划算的团购订单
	 * 
	 * @param itemId
	 */
	public static ApiResponse createJuTrade(String itemId, String quantity, String mobile, String skuId, String helpPay,  String checkCode) {
		OrderServiceApiImpl impl = new OrderServiceApiImpl();
		for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
			ApiResponse apiResponse = impl.joinJuGroup(UserInfo.getSid(),
					itemId);
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return apiResponse;
			}
			// Three steps run in order: join the group, query the trade, create the trade. A null
			// at any step restarts from the join.
			String tgKey = null;
			try {
				JSONObject obj = new JSONObject(apiResponse.getData()
						.toString());
				tgKey = obj.optString("key");
				tgKey = URLDecoder.decode(tgKey, "UTF-8");

			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error restarts the whole chain, including joining the group again. If
				// decoding throws, tgKey keeps the undecoded value set just above.
				continue;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			apiResponse = impl.queryTrade(UserInfo.getSid(), itemId, quantity, skuId, tgKey);
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return apiResponse;
			}

			apiResponse = impl.createTrade(UserInfo.getSid(), itemId, quantity, skuId, mobile, tgKey, helpPay, checkCode);
			if (apiResponse == null) {
				continue;
			}
			if (!CreateOrderTransaction.isSucceed(apiResponse)) {
				return apiResponse;
			}

			return apiResponse;
		}
		return null;
	}

	/**
	 * Each ret string may hold several comma-separated codes wrapped in brackets and quotes.
	 * Example: "[\"SUCCESS::ok\"]" becomes "SUCCESS::ok", which matches. Null entries are skipped,
	 * and an empty list yields false.
	 */
	private static boolean isSucceed(ApiResponse apiResponse) {
		boolean succeed = false;
		if (apiResponse != null) {
			String[] ret = apiResponse.getRet().toArray(new String[0]);
			for (String entry : ret) {
				if (entry == null) {
					continue;
				}
				for (String key : entry.split(",")) {
					String code = getRetCode(key);
					if (code.startsWith("SUCCESS::")) {
						return true;
					}
				}
			}
		}
		return succeed;
	}

	private static String getRetCode(String s) {
		if (s != null) {
			// Strips every [, ] and " so that the prefix test sees the bare code.
			return s.replaceAll("[\\[\\]\"]", "");
		}
		return null;
	}
}
