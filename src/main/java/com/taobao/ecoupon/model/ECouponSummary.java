/*
 * Holds the short form of a coupon: title, picture, id, price, face value, discount ratio and
 * monthly sales. It is built from a list JSON entry or from an ECouponDetail, and toJSONObject
 * writes it back under the same keys that createFromJson reads. Both factories and both setters
 * keep face value and discount tied together as discount = price / face value.
 */
package com.taobao.ecoupon.model;

import com.taobao.ecoupon.transaction.PicUrlProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class ECouponSummary {
    private String mAuctionId;
    private String mPicUrl;
    private String mTitle;
    private double mFaceValue;
    private double mDiscount = 10;
    private double mPrice;
	private String mCategoryId;
    private String mSalesVolume;

    public static ECouponSummary createFromJson(JSONObject jsonEcoupon) {
        ECouponSummary summary = new ECouponSummary();
        summary.mTitle = jsonEcoupon.optString("itemTitle");
        String picUrl = jsonEcoupon.optString("pictureUrl");
        summary.mPicUrl = PicUrlProcessor.processPicUrl(picUrl);
        summary.mAuctionId = jsonEcoupon.optString("auctionId");

        summary.mPrice = jsonEcoupon.optDouble("lowPrice");
        summary.mFaceValue = jsonEcoupon.optDouble("faceValue");
        // optDouble yields NaN for a missing or non-numeric faceValue; the server's discount is
        // then in tenths, so 8.5 becomes 0.85 and a price of 17 gives a face value of 20.
        if (Double.isNaN(summary.mFaceValue)) {
            summary.mDiscount = jsonEcoupon.optDouble("discount");
            summary.mDiscount /= 10;
            summary.mFaceValue = summary.mPrice / summary.mDiscount;
        } else {
            summary.mDiscount = summary.mPrice / summary.mFaceValue;
        }
        summary.mSalesVolume = jsonEcoupon.optString("monthQuantity");
        return summary;
    }
    
    public static ECouponSummary createFromDetail(ECouponDetail couponDetail) {
        ECouponSummary summary = new ECouponSummary();
        summary.mAuctionId = couponDetail.getAuctionId();
        summary.mDiscount = couponDetail.getRawDiscount();
        summary.mFaceValue = couponDetail.getRawFaceValue();
        summary.mPicUrl = couponDetail.getPicUrl();
        summary.mPrice = couponDetail.getRawPrice();
        summary.mTitle = couponDetail.getTitle();
        // When parsing fails the detail's raw values fall back to 0, not NaN, so the else branch
        // usually runs; a face value of 0 then makes the ratio Infinity, or NaN when the price is
        // also 0.
        if (Double.isNaN(summary.mFaceValue)) {
            summary.mDiscount /= 10;
            summary.mFaceValue = summary.mPrice / summary.mDiscount;
        } else {
            summary.mDiscount = summary.mPrice / summary.mFaceValue;
        }
        return summary;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("itemTitle", mTitle);
        jsonObject.put("pictureUrl", mPicUrl);
        jsonObject.put("auctionId", mAuctionId);
        jsonObject.put("lowPrice", mPrice);
        jsonObject.put("faceValue", mFaceValue);
        // org.json's put rejects NaN and infinite doubles with JSONException, so the ratio is left
        // out in those cases; createFromJson reads discount back only when faceValue is absent.
        if (!Double.isNaN(mDiscount) && !Double.isInfinite(mDiscount))
            jsonObject.put("discount", mDiscount);
        jsonObject.put("monthQuantity", mSalesVolume);
        return jsonObject;
    }

    public String getAuctionId() {
        return mAuctionId;
    }

    /**
     * Converts to a string and parses it again, so 12.5 shows as the prefix plus "12.50".
     */
    public String getPriceString() {
        return DiscountFormatStrategy.getPrice(Double.valueOf(mPrice).toString());
    }

    public String getFaceValueString() {
        return DiscountFormatStrategy.getFaceValue(mDiscount, Double.valueOf(mFaceValue).toString());
    }

    public String getDiscountString() {
        return DiscountFormatStrategy.getFormatedDiscount(mDiscount);
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Recomputes the ratio from mPrice; a face value of 0 gives Infinity, just as setDiscount(0)
     * gives an infinite face value.
     */
    public void setFaceValue(double faceValue) {
        mFaceValue = faceValue;
        mDiscount =  mPrice / faceValue;
    }

    public void setDiscount(double discount) {
        mDiscount = discount;
        mFaceValue = mPrice / discount;
    }

    public String getSaleVolumn() {
        return mSalesVolume;
    }

    public double getDiscount() {
        return mDiscount;
    }
}
