/*
 * Parses one product review from JSON. It masks the reviewer's nickname and replaces a missing or
 * zero star rating with 1.
 */
package com.taobao.ecoupon.model;

import org.json.JSONObject;

public class ProductEvaluate {
	private String mFeedback; // 用户评论
	private String mFeedbackDate; // 评论时间
	private int mUserStar; // 评价星级
	private String mUsernick; // 用户昵称
	private int mRateType;

	/**
	 * Expects a non-null object; a null argument throws NullPointerException at the first read.
	 */
	public static ProductEvaluate createFromJson(JSONObject jsonObject) {
		ProductEvaluate evaluate = new ProductEvaluate();
		evaluate.mFeedback = jsonObject.optString("feedback");
		evaluate.mRateType = jsonObject.optInt("rateType");
		evaluate.mFeedbackDate = jsonObject.optString("feedbackDate");
		String userNick = jsonObject.optString("userNick");
		evaluate.mUsernick = parseUserNick(userNick);
		evaluate.mUserStar = jsonObject.optInt("userStar");
		// 若没有星级返回则用1星
		if (evaluate.mUserStar == 0) {
			evaluate.mUserStar = 1;
		}
		return evaluate;
	}

	public String getFeedBack() {
		return mFeedback;
	}

	public int getRateType() {
		return mRateType;
	}

	public String getFeedbackDate() {
		return mFeedbackDate;
	}

	public String getUsernick() {
		return mUsernick;
	}

	public int getUserStar() {
		return mUserStar;
	}

	// 只保留昵称首字符,其余用****遮盖
	private static String parseUserNick(String userNick) {
		// optString returns "" for a missing key, so a missing nick yields null. Otherwise only
		// the first UTF-16 char is kept, so "abc" becomes "a****".
		if (userNick != null && !userNick.isEmpty()) {
			return userNick.substring(0, 1) + "****";
		} else {
			return null;
		}

	}

}
