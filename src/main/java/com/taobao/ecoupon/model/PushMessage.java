/*
 * Parses a push notification payload into a type plus two parameters whose meaning depends on that
 * type. Each getter returns a parameter only for its matching type and "" otherwise.
 */
package com.taobao.ecoupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

	public enum Type {
		INDEX, DETAIL, URL, ORDER
	}

	private String mText;
	private String mTitle;
	private Type mType;
	private String mPrimaryParam;
	private String mSecondParam;


	public static PushMessage createFromJson(JSONObject jsonObject) {
		PushMessage pushMessage = null;
		if (null == jsonObject) {
			return null;
		}

		pushMessage = new PushMessage();
		try {
			// "t" is the only required key. If it is absent, getString throws JSONException, which
			// is logged and makes the result null.
			pushMessage.mType = parseMessageType(jsonObject.getString("t"));
			pushMessage.mPrimaryParam = jsonObject.optString("p");
			pushMessage.mSecondParam = jsonObject.optString("sp");
			pushMessage.mTitle = jsonObject.optString("title");
			JSONObject jsonObjectAps = jsonObject.optJSONObject("aps");
			if (jsonObjectAps != null) {
				// The text comes from the nested "aps" object's "alert" and stays null when "aps"
				// is absent.
				pushMessage.mText = jsonObjectAps.optString("alert");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			pushMessage = null;
		}

		return pushMessage;
	}


	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

	/**
	 * For DETAIL, "p" holds the product id and "sp" the city id. For ORDER, "p" holds the order id
	 * and "sp" the user id.
	 */
	public String getProductId() {
		return mType == Type.DETAIL ? mPrimaryParam : "";
	}

	public String getCityId() {
		return mType == Type.DETAIL ? mSecondParam : "";
	}

	public String getUrl() {
		return mType == Type.URL ? mPrimaryParam : "";
	}

	public String getOrderId() {
		return mType == Type.ORDER ? mPrimaryParam : "";
	}

	public String getUserId() {
		return mType == Type.ORDER ? mSecondParam : "";
	}

	private static Type parseMessageType(String arg) {
		// Maps the codes "i", "d", "l" and "o". Any other value, including an unknown code, falls
		// back to INDEX.
		return "i".equals(arg) ? Type.INDEX : "d".equals(arg) ? Type.DETAIL : "l".equals(arg) ? Type.URL : "o".equals(arg) ? Type.ORDER : Type.INDEX;
	}

	public Type getType() {
		return mType;
	}

}
