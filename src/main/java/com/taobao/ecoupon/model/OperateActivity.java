/*
 * Holds one promotional activity entry read from JSON. createFromJson fills the fields, and there
 * are no setters, so fields change only there. equals and hashCode both use all seven fields, so
 * two entries parsed from identical JSON compare equal.
 */
package com.taobao.ecoupon.model;

import org.json.JSONObject;

public class OperateActivity{

	private String	mUrl;
	private String	mImageUrl;
	private long	mId;
	private String	mTitle;
	private int		mOrderNum;
	private long	mStartValidTime;
	private long	mEndValidTime;

	public static OperateActivity createFromJson(JSONObject jsonObject) {
		// A null input yields null rather than an empty object, so callers must check the result.
		if (null == jsonObject) {
			return null;
		}

		OperateActivity activity = new OperateActivity();
		// The opt* readers return "" or 0 for a missing key, so a missing field never throws; a
		// missing "orderNum", for example, becomes 0.
		activity.mUrl = jsonObject.optString("actionLink");
		activity.mImageUrl = jsonObject.optString("imageLink");
		activity.mId = jsonObject.optLong("id");
		activity.mTitle = jsonObject.optString("title");
		activity.mOrderNum = jsonObject.optInt("orderNum");
		activity.mStartValidTime = jsonObject.optLong("startValidTime");
		activity.mEndValidTime = jsonObject.optLong("endValidTime");

		return activity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR-ing its upper and lower 32 bits, the same way
		// Long.hashCode does.
		result = prime
				* result
				+ (int) (mEndValidTime ^ (mEndValidTime >>> 32));
		result = prime * result + (int) (mId ^ (mId >>> 32));
		// A null string contributes 0, which matches equals treating two nulls as equal.
		result = prime * result + ((mImageUrl == null) ? 0 : mImageUrl.hashCode());
		result = prime * result + mOrderNum;
		result = prime * result
				+ (int) (mStartValidTime ^ (mStartValidTime >>> 32));
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance never equals an OperateActivity.
		if (getClass() != obj.getClass()) {
			return false;
		}
		OperateActivity other = (OperateActivity) obj;
		if (mEndValidTime != other.mEndValidTime) {
			return false;
		}
		if (mId != other.mId) {
			return false;
		}
		if (mImageUrl == null) {
			if (other.mImageUrl != null) {
				return false;
			}
		}
		else if (!mImageUrl.equals(other.mImageUrl)) {
			return false;
		}
		if (mOrderNum != other.mOrderNum) {
			return false;
		}
		if (mStartValidTime != other.mStartValidTime) {
			return false;
		}
		if (mTitle == null) {
			if (other.mTitle != null) {
				return false;
			}
		}
		else if (!mTitle.equals(other.mTitle)) {
			return false;
		}
		if (mUrl == null) {
			if (other.mUrl != null) {
				return false;
			}
		}
		else if (!mUrl.equals(other.mUrl)) {
			return false;
		}
		return true;
	}
	
	

	public String getUrl() {
		return mUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getOrderNum() {
		return mOrderNum;
	}

	public long getStartValidTime() {
		return mStartValidTime;
	}

	public long getEndValidTime() {
		return mEndValidTime;
	}
}
