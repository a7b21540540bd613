/*
 * Summary of one coupon order for list display. createFromJson parses it from JSON, using defaults
 * for missing keys. Display helpers format the available count, the validity dates (through
 * ValidateInfoFormatStrategy) and the paid fee. ECouponStatus lists the order status categories
 * and exposes the ordinals of four of them.
 */
package com.taobao.ecoupon.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

public class OrderInfo implements Serializable {
	public enum ECouponStatus{
		
		/**
		 * 全部
		 */
		ALL,
		/**
		 * 待付款
		 */
		NOTPAY,
		
		/**
		 * 未使用
		 */
		AVAILABLE,
		
		/**
		 * 已使用
		 */
		USED,
		
		/**
		 * 已失效
		 */
		INVALIDATED,
		;

		/**
		 * Ordinals follow declaration order: ALL 0, NOTPAY 1, AVAILABLE 2, USED 3, INVALIDATED 4.
		 * Reordering the constants changes every value returned here.
		 */
		public static int getAvailableOrdinal(){
			return ECouponStatus.AVAILABLE.ordinal();
		}
		
		public static int getNotPayOrdinal(){
			return ECouponStatus.NOTPAY.ordinal();
		}
		public static int getUsedOrdinal(){
			return ECouponStatus.USED.ordinal();
		}
		public static int getInvalidatedOrdinal(){
			return ECouponStatus.INVALIDATED.ordinal();
		}
	};
	private static final long serialVersionUID = -2443437977222974534L;
	private String mBizOrderId;
	private String mAuctionId;
	private String mTitle;
	private String mCostPrice;
	private String mAuctionPrice;
	private float mActualPaidFee;
	private String mPicUrl; // 产品图片URL

	private int mBuyAmount;
	private String mMobile; // 手机号码

	private long mStartDate;
	private long mEndDate;

	private int mAvailableNum;

	private int mVerified;

	private int mStatus;
	
	/**
	 * This is the longest formatted fee kept with decimals; longer strings lose their last three
	 * characters.
	 */
	private static final int MAX_ACTUAL_PAID_FEE_LENGTH = 6;
	
	/**
	 * This uses the raw verified field, not getVerified(). For example, 5 bought and 2 verified
	 * gives 3.
	 */
	public int getInvalidatedAmount(){
		return mBuyAmount-mVerified;
	}

	public static OrderInfo createFromJson(JSONObject jsonObject) {
		OrderInfo orderInfo = null;

		// A null input yields null. Missing keys default to "" or 0, so this factory never throws,
		// unlike OrderDetail's.
		if (jsonObject != null) {
			orderInfo = new OrderInfo();
			orderInfo.mBizOrderId = jsonObject.optString("bizOrderId");
			orderInfo.mAuctionId = jsonObject.optString("auctionId");
			orderInfo.mTitle = jsonObject.optString("title");
			orderInfo.mCostPrice = jsonObject.optString("costPrice");
			orderInfo.mAuctionPrice = jsonObject.optString("auctionPrice");
			orderInfo.mActualPaidFee = (float) jsonObject.optDouble("actualPaidFee", 0);
			orderInfo.mMobile = jsonObject.optString("mobile");
			orderInfo.mBuyAmount = jsonObject.optInt("buyamount");
			orderInfo.mPicUrl = jsonObject.optString("picUrl");

			orderInfo.mStartDate = jsonObject.optLong("startDate");
			orderInfo.mEndDate = jsonObject.optLong("endDate");

			orderInfo.mVerified = jsonObject.optInt("verified");
			orderInfo.mAvailableNum = jsonObject.optInt("availableNum");
			orderInfo.mStatus = jsonObject.optInt("status");
		}

		return orderInfo;
	}

	public String getBizOrderId() {
		return mBizOrderId;
	}

	public String getAuctionId() {
		return mAuctionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAvailableNumString() {
		String number = "无可用张数";
		try {
			// A count of 3 gives "3份".
			number = Integer.valueOf(mAvailableNum).toString()+"份";
		} catch (Exception e) {
		}

		return number;
	}

	public String getAvailableDateString() {
		return ValidateInfoFormatStrategy.getValidateInfo(mStartDate, mEndDate);
	}
	public String getEndDateString() {
		return ValidateInfoFormatStrategy.getDateString(mEndDate);
	}

	public String getCostPrice() {
		return mCostPrice;
	}

	public String getAuctionPrice() {
		return mAuctionPrice;
	}

	public String getActualPaidFee() {
		// The fee is always formatted with two decimals. 12.5 gives "12.50" (6 chars, kept as is),
		// while 1234.5 gives "1234.50" (7 chars), which is cut to "1234" by dropping the separator
		// and both decimals.
		String retString=String.format("%.2f", mActualPaidFee);
		// 超长时去掉小数部分
		if(!TextUtils.isEmpty(retString)&&retString.length()>MAX_ACTUAL_PAID_FEE_LENGTH){
			retString=retString.substring(0, retString.length()-3);
		}
		return retString;
	}

	public String getMobile() {
		return mMobile;
	}

	public int getBuyAmount() {
		return mBuyAmount;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public long getStartDate() {
		return mStartDate;
	}

	public long getEndDate() {
		return mEndDate;
	}

	/**
	 * Once the device clock is past the end date, every bought unit is reported as verified. For
	 * example, 3 bought with 1 verified returns 3 after expiry and 1 before it.
	 */
	public int getVerified() {
		Calendar calNow = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(mEndDate);
		if(calNow.after(calEnd)){
			return mBuyAmount;
		} else
		return mVerified;
	}

	public int getAvailableNum() {
		return mAvailableNum;
	}

	public int getStatus() {
		return mStatus;
	}

}
