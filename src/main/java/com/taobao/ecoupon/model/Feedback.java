/*
 * Builds the signed parameter map for a user feedback request. The constructors store the feedback
 * text and an optional contact. getParamsMap merges these with device, client and login fields.
 * collectInfo appends a bracketed device summary to the feedback text. The digest is computed from
 * the finished map and added last.
 */
package com.taobao.ecoupon.model;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.wireless.android.utils.Build;
import com.taobao.wireless.android.utils.NetworkUtil;
import com.taobao.wireless.android.utils.ParameterDigestUtils;

import java.util.HashMap;
import java.util.Map;

public class Feedback {

	static final String	API_VERSION							= "1.0";												//API_VERSION
	static final String	CONTENT_CHARSET						= "UTF-8";												//CHARSET:UTF-8

	// parameter keys in the http request
	static final String	MAPPING_KEY_FEEDBACK_CLIENT_NAME	= "client_name";                                        //客户端名字
	static final String	MAPPING_KEY_FEEDBACK_CONTENT		= "feedback";                                           //反馈主体
	static final String	MAPPING_KEY_FEEDBACK_CONTACT		= "contact_info";                                       //用户联系方式
	static final String	MAPPING_KEY_FEEDBACK_SOURCE			= "source";                                             //反馈来源

	final String		CLIENT_NAME							= "ECoupon";                                            //客户端名字

	// parameters
	String				feedback;                                           //反馈主体
	/**
	 * Defaults to empty so that the one-argument constructor leaves it empty, which getParamsMap
	 * treats as no contact and omits the key.
	 */
	String				contact								= "";                                           //用户联系方式
	String				source;                                             //反馈来源

	/**
	 * constructor
	 * 
	 * @param feedback
	 *            反馈主体
	 */
	public Feedback(String feedback) {
		this.feedback = feedback;
		source = CLIENT_NAME;
	}

	/**
	 * constructor
	 * 
	 * @param feedback
	 *            反馈主体
	 * @param contact
	 *            用户联系方式
	 */
	public Feedback(String feedback, String contact) {
		this.feedback = feedback;
		this.contact = contact;
		source = CLIENT_NAME;
	}

	/**
	 * 将参数组成key-value队
	 * 
	 * @param context
	 * @return
	 */
	public Map<String, Object> getParamsMap(Context context) {
		Map<String, Object> map = new HashMap<String, Object>();

		// The device summary is appended directly to the user text, so "slow" is sent as "slow
		// [<release>|<os>|...]".
		map.put(MAPPING_KEY_FEEDBACK_CONTENT, feedback + collectInfo(context));
		// TextUtils.isEmpty is true for both null and "", so either value omits the contact_info
		// key entirely.
		if (!TextUtils.isEmpty(contact)) {
			map.put(MAPPING_KEY_FEEDBACK_CONTACT, contact);
		}
		map.put("imei", Build.CLIENT_IMEI);
		map.put("imsi", Build.CLIENT_IMSI);
		// The value comes from Build.CLIENT_APP_NAME, not CLIENT_NAME.
		map.put(MAPPING_KEY_FEEDBACK_CLIENT_NAME, Build.CLIENT_APP_NAME);
		map.put("client_version", Build.CLIENT_VERSION);
		map.put("client_source", "android");
		map.put("api_version", API_VERSION);
		map.put("client_type", "2");
		map.put("screenW", Build.CLIENT_SCREEN_W);
		map.put("screenY", Build.CLIENT_SCREEN_H);
		// The token is added only for a valid login, so feedback from a user who is not logged in
		// is sent without it.
		if (UserInfo.isValid()) {
			map.put("token", UserInfo.getSid());
		}
		map.remove("digest");
		// The digest is computed over the map as it stands here, so every other entry must be put
		// before this call to be included in what it is computed from.
		String digest = ParameterDigestUtils.digest(map, "YOUR_DIGEST_SECRET");
		map.put("digest", digest);
		return map;
	}

	/**
	 * 收集客户端的手机信息
	 * 
	 * @param context
	 *            Context
	 * @return 收集到的手机信息
	 */
	public String collectInfo(Context context) {
		// The leading space separates the summary from the feedback text, and fields are joined
		// with '|'.
		StringBuilder sb = new StringBuilder(" [");
		sb.append(android.os.Build.VERSION.RELEASE).append("|");
		sb.append(Build.CLIENT_OS).append("|");
		sb.append(android.os.Build.MANUFACTURER).append("|");
		sb.append(android.os.Build.MODEL).append("|");
		sb.append(Build.CLIENT_SCREEN_SIZE).append("|");
		String connType = NetworkUtil.getNetConnType(context);
		sb.append(connType).append("|");
		// The APN is appended only when the connection type is not "wifi" (case-insensitive), so
		// the field count varies: wifi gives "...|wifi|y,x]" and a mobile connection gives
		// "...|type|apn|y,x]".
		if (!"wifi".equalsIgnoreCase(NetworkUtil.getNetConnType(context))) {
			sb.append(NetworkUtil.getMobileAPN(context)).append("|");
		}
		// The location is written Y first, then X, separated by a comma.
		sb.append(Build.CLIENT_CITY_LOCATION_Y).append(',').append(Build.CLIENT_CITY_LOCATION_X);
		sb.append(']');
		return sb.toString();
	}

}
