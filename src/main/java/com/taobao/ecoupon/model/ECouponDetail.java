/*
 * Describes one coupon item parsed from a JSON detail response, including its store, refund terms,
 * properties and, for UMP items, a list of promotion activities. createFromJson copies the flat
 * fields, hands the nested parts to parseRefundInfo, parseItemProperties, StoreDetail and
 * UmpDetail, and then derives the discount ratio as price over face value. The display getters
 * pass the raw strings and that ratio to DiscountFormatStrategy, while the getRaw methods parse
 * the strings again as numbers.
 */
package com.taobao.ecoupon.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECouponDetail implements Serializable {
    private static final long serialVersionUID = 6933772697098851772L;
    public static final int AUCTION_STATUS_JU_SOLDOUT = -6;
    /**
     * Item type for which createFromJson also parses umpActList; for any other type mUmpActList
     * stays null.
     */
    public static final int TYPE_UMP = 2;
    private String mAuctionId;
    private int mAuctionStatus;
    private String mTitle;
    private String mFaceValue;
    /**
     * Ratio of price to face value, such as 0.8 for 80 against 100, rather than a discount in
     * tenths.
     */
    private double mDiscount;
    private String mPrice;
    private String mPicUrl;
    private long mAvailableBeginDate;
    private long mAvailableEndDate;

    private long mDiscountBeginDate;
    private long mDiscountEndDate;
    private String mDescription;
    private String mLongName;
    private String mSellerId;
    private long mStoreNum;
    private StoreDetail mStoreDetail;
    private int mItemType;
    private int mHasSku;
    private int mLimitNum;
    private List<UmpDetail> mUmpActList;
    private RefundInfo mRefundInfo;
    private String mBuyNotes;
    private List<String> mItemProperites;
    private String mSellerNick;
    private String mSalesVolume;
    private String mMerchandisAvgScore;

    /**
     * Returns null for a null json; missing strings become "" and missing numbers 0, as org.json's
     * opt getters return them.
     */
    public static ECouponDetail createFromJson(JSONObject json) {
        ECouponDetail couponDetail = null;
        if (json != null) {
            couponDetail = new ECouponDetail();
            JSONObject storeJson = json.optJSONObject("store");
            couponDetail.mStoreDetail = StoreDetail.createFromJson(storeJson);

            couponDetail.mAuctionId = json.optString("auctionId");
            couponDetail.mAuctionStatus = json.optInt("auctionStatus");
            couponDetail.mTitle = json.optString("title");
            couponDetail.mFaceValue = json.optString("faceValue");
            couponDetail.mPrice = json.optString("price");
            couponDetail.mPicUrl = json.optString("picUrl");
            couponDetail.mAvailableBeginDate = json.optLong("availableBeginDate");
            couponDetail.mAvailableEndDate = json.optLong("availableEndDate");
            couponDetail.mDiscountBeginDate = json.optLong("discountBeginDate");
            couponDetail.mDiscountEndDate = json.optLong("discountEndDate");
            couponDetail.mDescription = json.optString("description");
            couponDetail.mLongName = json.optString("longName");
            couponDetail.mSellerId = json.optString("sellerId");
            couponDetail.mStoreNum = json.optLong("storeNum");
            couponDetail.mItemType = json.optInt("itemType");
            couponDetail.mHasSku = json.optInt("hasSku");
            couponDetail.mLimitNum = json.optInt("limitNum");
            couponDetail.mRefundInfo = parseRefundInfo(json);
            couponDetail.mBuyNotes = json.optString("buyNotes");
            couponDetail.mItemProperites = parseItemProperties(json);
            couponDetail.mSellerNick = json.optString("sellerNick");
            couponDetail.mSalesVolume = json.optString("salesVolume");
            couponDetail.mMerchandisAvgScore = json.optString("merchandisAvgScore");
            // Fallbacks for strings that don't parse: an unparseable face value with a price of 80
            // gives 80 / 0.001 = 80000, which the formatter treats as no discount and hides. A
            // face value of "0" parses and makes the ratio Infinity, with the same result.
            double price = 100.0;
            double faceValue = 0.001;
            try {
                faceValue = Double.valueOf(couponDetail.mFaceValue);
            } catch (NumberFormatException e) {

            }
            try {
                price = Double.valueOf(couponDetail.mPrice);
            } catch (NumberFormatException e) {

            }
            couponDetail.mDiscount = price / faceValue;

            if (couponDetail.mItemType == TYPE_UMP) {
                JSONArray umpDetailJson = json.optJSONArray("umpActList");
                couponDetail.mUmpActList = UmpDetail.createFromJson(umpDetailJson);
            }
        }
        return couponDetail;
    }

    /**
     * json must be non-null. Returns null when itemExtends is missing or empty; otherwise the list
     * gets the sale refund item and then the overdue one, each only if present and non-empty, so
     * it can hold zero, one or two entries.
     */
    public static RefundInfo parseRefundInfo(JSONObject json) {
        RefundInfo refund = null;
        JSONObject itemExtJson = json.optJSONObject("itemExtends");
        if (itemExtJson != null && itemExtJson.length() > 0) {
            refund = new RefundInfo();
            JSONObject salerefundJson = itemExtJson.optJSONObject(RefundInfo.REFUND_SALE_KEY);
            if (salerefundJson != null && salerefundJson.length() > 0) {
                RefundInfoItem refundInfoItem = new RefundInfoItem();
                refundInfoItem.content = salerefundJson.optString("refundDesc");
                // support is true only when isSupport reads as "1"; a missing key defaults to "0".
                refundInfoItem.support = salerefundJson.optString("isSupport", "0").equals("1");
                refund.infoList.add(refundInfoItem);
            }
            JSONObject overdueJson = itemExtJson.optJSONObject(RefundInfo.REFUND_OVERDUE_KEY);
            if (overdueJson != null && overdueJson.length() > 0) {
                RefundInfoItem refundInfoItem = new RefundInfoItem();
                refundInfoItem.content = overdueJson.optString("refundDesc");
                refundInfoItem.support = overdueJson.optString("isSupport", "0").equals("1");
                refund.infoList.add(refundInfoItem);
            }

            // Missing keys give empty strings, not null.
            refund.remark = itemExtJson.optString("reminder");
            refund.detailUrl = itemExtJson.optString("descLink");
        }
        return refund;
    }

    /**
     * json must be non-null. Returns null rather than an empty list when itemProperties is missing
     * or empty, and stores each element through String.valueOf.
     */
    public static List<String> parseItemProperties(JSONObject json) {
        List<String> properties = null;
        JSONArray array = json.optJSONArray("itemProperties");
        if (array != null && array.length() > 0) {
            properties = new ArrayList<String>();
            for (int i=0;i<array.length();i++) {
                properties.add(String.valueOf(array.opt(i)));
            }
        }
        return properties;
    }

    public StoreDetail getStoreDetail() {
        return mStoreDetail;
    }

    public String getAuctionId() {
        return mAuctionId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns 0 when parsing fails, unlike the fallback of 100 that createFromJson uses for the
     * ratio, so dividing the raw values need not reproduce getRawDiscount.
     */
    public double getRawPrice() {
        double price = 0;
        try {
            price = Double.valueOf(mPrice);
        } catch (Exception e) {

        }
        return price;
    }

    public String getFaceValue() {
        return DiscountFormatStrategy.getFaceValue(mDiscount, mFaceValue);
    }

    /**
     * Returns 0 when mFaceValue doesn't parse, where createFromJson used 0.001.
     */
    public double getRawFaceValue() {
        double faceValue = 0;
        try {
            faceValue = Double.valueOf(mFaceValue);
        } catch (Exception e) {

        }
        return faceValue;
    }

    /**
     * For a ratio of 0.8 this gives "8.0" plus the formatter's suffix.
     */
    public String getDiscount() {
        return DiscountFormatStrategy.getFormatedDiscount(mDiscount);
    }

    public double getRawDiscount() {
        return mDiscount;
    }

    public String getPrice() {
        return DiscountFormatStrategy.getPrice(mPrice);
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLongName() {
        return mLongName;
    }

    public String getSellerId() {
        return mSellerId;
    }

    public int getAuctionStatus() {
        return mAuctionStatus;
    }

    public int getItemType() {
        return mItemType;
    }

    public int getHasSku() {
        return mHasSku;
    }

    public int getLimitNum() {
        return mLimitNum;
    }

    public long getAvailableBeginDate() {
        return mAvailableBeginDate;
    }

    public long getAvailableEndDate() {
        return mAvailableEndDate;
    }

    public long getDiscountBeginDate() {
        return mDiscountBeginDate;
    }

    public long getDiscountEndDate() {
        return mDiscountEndDate;
    }

    public long getStoreNum() {
        return mStoreNum;
    }

    /**
     * Built from the availability range only; the discount dates are not used.
     */
    public String getValidateInfo() {
        return ValidateInfoFormatStrategy.getValidateInfo(getAvailableBeginDate(), getAvailableEndDate());
    }

    /**
     * Setters exist for the title and the availability dates, which ECouponDetailSnapshot fills
     * through them.
     */
    public void setTitle(String title){
        mTitle = title;
    }

    public void setAvailableBeginDate(long availableBeginDate) {
        this.mAvailableBeginDate = availableBeginDate;
    }

    public void setAvailableEndDate(long availableEndDate) {
        this.mAvailableEndDate = availableEndDate;
    }

    public List<UmpDetail> getUmpActList() {
        return mUmpActList;
    }

    /**
     * Prefers mLongName and falls back to mDescription when mLongName is null or empty.
     */
    public String getDescInECouponDetail() {
        return TextUtils.isEmpty(mLongName) ? mDescription : mLongName;
    }

    public RefundInfo getRefundInfo() {
        return mRefundInfo;
    }

    public String getBuyNotice() {
        return mBuyNotes;
    }
    public List<String> getItemProperites() {
        return mItemProperites;
    }
    public String getSellerNick() {
        return mSellerNick;
    }
    public String getSalesVolume() {
        return mSalesVolume;
    }
    public String getMerchandisAvgScore() {
        return mMerchandisAvgScore;
    }

    /**
     * Only code in this package can create it, through the package-private constructor; infoList
     * starts as an empty list, so it can be iterated without a null check.
     */
    public static class RefundInfo implements Serializable {
        static final String REFUND_SALE_KEY = "saleRefund";
        static final String REFUND_OVERDUE_KEY = "overdueRefund";
        private static final long serialVersionUID = 1328735345779158876L;
        public List<RefundInfoItem> infoList = new ArrayList<RefundInfoItem>();
        public String remark;
        public String detailUrl;

        RefundInfo() {
        }
    }

    /**
     * One refund rule: its text and whether it applies.
     */
    public static class RefundInfoItem implements Serializable {
        private static final long serialVersionUID = 4836157993296161039L;
        public String content;
        public boolean support;
    }
}
