/*
 * Parses a detailed order response into an OrderDetail and its nested records. These are the store
 * (via StoreDetail), a list of verification entries, and usage terms (ItemExtends) with two
 * RefundInfo records. createFromJson reads everything in one pass and returns null if any required
 * key or array element fails. VerifiedDetail formats its timestamp through
 * ValidateInfoFormatStrategy.
 */
package com.taobao.ecoupon.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetail {
	private String mAuctionId;
	private String mSellerId;
	private String mBizOrderId;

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
	private StoreDetail mStoreDetail;
	private long mStoreNum;
	private List<VerifiedDetail> mVerifiedList;
	private int mVerifiedCount;
	
	private String mSellerNick;
	private ItemExtends mItemExtends;
	
	/**
	 * bizOrderId, auctionId, sellerId and title use getString, which throws if a key is absent.
	 * The catch turns that, a null argument or any other exception into a null result, so a partly
	 * filled object is never returned.
	 */
	public static OrderDetail createFromJson(JSONObject jsonObject) {
		OrderDetail detail = null;

		try {
			detail = new OrderDetail();

			detail.mBizOrderId = jsonObject.getString("bizOrderId");
			detail.mAuctionId = jsonObject.getString("auctionId");
			detail.mSellerId = jsonObject.getString("sellerId");
			detail.mTitle = jsonObject.getString("title");
			detail.mCostPrice = jsonObject.optString("costPrice");
			detail.mAuctionPrice = jsonObject.optString("auctionPrice");
			// Read as a float with its cents, as OrderInfo reads the same key.
			detail.mActualPaidFee = (float) jsonObject.optDouble("actualPaidFee", 0);
			detail.mMobile = jsonObject.optString("mobile");
			detail.mBuyAmount = jsonObject.optInt("buyamount");
			detail.mPicUrl = jsonObject.optString("picUrl");
			detail.mStartDate = jsonObject.optLong("startDate");
			detail.mEndDate = jsonObject.optLong("endDate");
			detail.mVerified = jsonObject.optInt("verified");
			detail.mAvailableNum = jsonObject.optInt("availableNum");
			detail.mStatus = jsonObject.optInt("status");
			detail.mStoreDetail = StoreDetail.createFromJson(jsonObject
					.optJSONObject("store"));
			detail.mStoreNum = jsonObject.optLong("storeNum");

			// The list is always created, so getVerifiedList returns an empty list rather than
			// null when "verifiedList" is absent.
			detail.mVerifiedList = new ArrayList<VerifiedDetail>();
			JSONArray jsonArray = jsonObject.optJSONArray("verifiedList");
			if (jsonArray != null) {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					VerifiedDetail verifiedDetail = VerifiedDetail
							.createFromJson(jsonArray.getJSONObject(i));
					detail.mVerifiedList.add(verifiedDetail);
				}
			}
			// The count is read from its own key, not derived from the size of the verified list.
			detail.mVerifiedCount = jsonObject.optInt("verifiedCount");
			detail.mSellerNick = jsonObject.optString("sellerNick");
			// This is given the top-level order object and looks up "itemExtends" itself. It
			// returns null when that key is absent, so getItemExtends may be null.
			detail.mItemExtends = ItemExtends.createFromJson(jsonObject);
		} catch (Exception e) {
			detail = null;
		}

		return detail;
	}

	public String getBizOrderId() {
		return mBizOrderId;
	}

	public String getAuctionId() {
		return mAuctionId;
	}

	public String getSellerId() {
		return mSellerId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCostPrice() {
		return mCostPrice;
	}
	public String getAuctionPrice() {
		return mAuctionPrice;
	}
	public float getActualPaidFee() {
		return mActualPaidFee;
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
	public int getVerified() {
		return mVerified;
	}

	public int getAvailableNum() {
		return mAvailableNum;
	}

	public int getStatus() {
		return mStatus;
	}

	public StoreDetail getStoreDetail() {
		return mStoreDetail;
	}

	public long getStoreNum() {
		return mStoreNum;
	}

	public List<VerifiedDetail> getVerifiedList() {
		return mVerifiedList;
	}

	public int getVerifiedCount() {
		return mVerifiedCount;
	}
	
	

	public String getSellerNick() {
		return mSellerNick;
	}

	public ItemExtends getItemExtends() {
		return mItemExtends;
	}

	
	//验证信息
	public static class VerifiedDetail {
		private int mVerifiedCount;
		private long mVerifiedDate;

		/**
		 * Missing keys give 0. A null argument makes optInt throw NullPointerException, which the
		 * catch turns into a null result.
		 */
		public static VerifiedDetail createFromJson(JSONObject jsonObject) {
			VerifiedDetail detail = null;
			try {
				detail = new VerifiedDetail();
				detail.mVerifiedCount = jsonObject.optInt("verifiedCount");
				detail.mVerifiedDate = jsonObject.optLong("verifiedDate");
			} catch (Exception e) {
				detail = null;
			}

			return detail;
		}

		/**
		 * Formatting is delegated, so both string forms use the same timestamp and follow
		 * ValidateInfoFormatStrategy's rules.
		 */
		public String getVerifiedDateString() {
			return ValidateInfoFormatStrategy.getDateString(mVerifiedDate);
		}

		public String getVerifiedDateTimeString() {
			return ValidateInfoFormatStrategy.getDateTimeString(mVerifiedDate);
		}

		public long getVerifiedDate() {
			return mVerifiedDate;
		}

		public int getVerifiedCount() {
			return mVerifiedCount;
		}
	}
	//使用说明
	public static class ItemExtends{
		private RefundInfo mSaleRefund;
		private RefundInfo mOverdueRefund;
		private String mReminder;
		private String mDescLink;
		
		/**
		 * Unlike the other factories, this takes the parent order JSON. A null argument therefore
		 * throws here instead of returning null.
		 */
		public static ItemExtends createFromJson(JSONObject json) {
			ItemExtends itemExtends = null;
			JSONObject extendsJson = json.optJSONObject("itemExtends");
			if (extendsJson == null) {
				return null;
			}

			itemExtends = new ItemExtends();
			// Either refund record is null when its key is absent, so callers must check before
			// reading it.
			itemExtends.mSaleRefund = RefundInfo.createFromJson(extendsJson.optJSONObject("saleRefund"));
			itemExtends.mOverdueRefund = RefundInfo.createFromJson(extendsJson.optJSONObject("overdueRefund"));
			itemExtends.mReminder = extendsJson.optString("reminder");
			itemExtends.mDescLink = extendsJson.optString("descLink");

			return itemExtends;
		}
		
		public RefundInfo getSaleRefund() {
			return mSaleRefund;
		}

		public RefundInfo getOverdueRefund() {
			return mOverdueRefund;
		}

		public String getReminder() {
			return mReminder;
		}

		public String getDescLink() {
			return mDescLink;
		}


		public static class  RefundInfo{
			private boolean isSupport;
			private String mRefundDesc;
			
			public static RefundInfo createFromJson(JSONObject json) {
				RefundInfo info = null;
				if (json == null) {
					return null;
				}

				info = new RefundInfo();
				// Support is true only when the value is exactly 1. Zero, a missing key or any
				// other number, such as 2, gives false.
				info.isSupport = 1 == json.optInt("isSupport");
				info.mRefundDesc = json.optString("refundDesc");

				return info;
			}

			public boolean isSupport() {
				return isSupport;
			}

			public String getRefundDesc() {
				return mRefundDesc;
			}
		}
	}
}
