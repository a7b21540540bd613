/*
 * Holds the price, promotion price and quantity of an item being confirmed for purchase, plus the
 * promotions that apply to it. createFromJson reads the item object into both raw strings and
 * BigDecimal values, then scans the promotion array. Label entries whose key starts with "ump"
 * become name/value maps, and checkButton entries whose key starts with "point" set a point
 * amount. The promotion price getters fold that point amount in whenever containsPointProm is
 * true.
 */
package com.taobao.ecoupon.model;

import android.text.TextUtils;

import com.taobao.cli.vo.ApiResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECouponConfirmDetail {
    private String mQuantity;
    private String mItemPrice;
    private String mItemPromPrice;
    private String mCheckCodeUrl;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal promPrice;
    private BigDecimal pointPrice;
    private List<HashMap<String, String>> promInfoList;
    public ApiResponse apiResponse;

    public String getQuantity() {
        return mQuantity;
    }

    public String getItemPrice() {
        return mItemPrice;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getCheckCodeUrl() {
        return mCheckCodeUrl;
    }

    public void setCheckCodeUrl(String checkCodeUrl) {
        this.mCheckCodeUrl = checkCodeUrl;
    }

    /**
     * Mirrors getPromPrice as text, except that with no point amount it returns the promotion
     * price string exactly as received.
     */
    public String getPromPriceStr() {
        return containsPointProm() ?
                (pointPrice.compareTo(BigDecimal.ZERO) > 0 ? promPrice.add(pointPrice).toString() : promPrice.subtract(pointPrice).toString()) : mItemPromPrice;
    }

    /**
     * Both branches add the point amount's magnitude: promPrice 50 with point 3 gives 53, and with
     * point -3 gives 50 - (-3) = 53.
     */
    public BigDecimal getPromPrice() {
        return containsPointProm() ?
                (pointPrice.compareTo(BigDecimal.ZERO) > 0 ? promPrice.add(pointPrice) : promPrice.subtract(pointPrice)) : promPrice;
    }

    public List<HashMap<String, String>> getPromInfoList() {
        return promInfoList;
    }

    public boolean containsPointProm() {
        return pointPrice != null && pointPrice.compareTo(BigDecimal.ZERO) != 0;
    }

    public static ECouponConfirmDetail createFromJson(JSONObject itemInfo, JSONArray promList) {
        ECouponConfirmDetail confirmDetail = null;
        if (itemInfo != null) {
            confirmDetail = new ECouponConfirmDetail();
            confirmDetail.mItemPrice = itemInfo.optString("price");
            // Unlike the promotion parsing below, these BigDecimal constructions are not caught,
            // so a missing or non-numeric price, promPrice or quantity makes the call throw
            // NumberFormatException.
            confirmDetail.price = new BigDecimal(confirmDetail.mItemPrice);
            confirmDetail.mItemPromPrice = itemInfo.optString("promPrice");
            confirmDetail.promPrice = new BigDecimal(confirmDetail.mItemPromPrice);
            confirmDetail.mQuantity = itemInfo.optString("quantity");
            confirmDetail.qty = new BigDecimal(confirmDetail.mQuantity);
            if (promList != null && promList.length() > 0) {
                // Left null when promList is null or empty; a JSONException partway through stops
                // the scan but keeps the entries already added.
                confirmDetail.promInfoList = new ArrayList<HashMap<String, String>>();
                try {
                    for (int i = 0; i < promList.length(); i++) {
                        JSONObject promJson = promList.getJSONObject(i);
                        String type = promJson.optString("type");
                        String key = promJson.optString("key");
                        if ("label".equals(type) && !TextUtils.isEmpty(key) && key.startsWith("ump")) {
                            confirmDetail.promInfoList.add(createPromItem(promJson));
                        } else if ("checkButton".equals(type) && !TextUtils.isEmpty(key) && key.startsWith("point")) {
                            // If several point entries match, the last one wins.
                            confirmDetail.pointPrice = createPointPrice(promJson);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return confirmDetail;
    }

    private static HashMap<String, String> createPromItem(JSONObject promJson) {
        HashMap<String, String> promItem = null;
        if (promJson != null) {
            promItem = new HashMap<String, String>();
            promItem.put("name", promJson.optString("name"));
            promItem.put("value", promJson.optString("value"));
        }
        return promItem;
    }

    private static BigDecimal createPointPrice(JSONObject promJson) throws JSONException {
        if (promJson != null) {
            // getJSONObject and getString throw when "feature" or its "price" is missing, which
            // ends the caller's loop; a price that fails to parse gives ZERO, which
            // containsPointProm treats as no point promotion.
            JSONObject featureJson = promJson.getJSONObject("feature");
            if (featureJson != null) {
                String priceStr = featureJson.getString("price");
                try {
                    return new BigDecimal(priceStr);
                } catch (Exception e) {
                    return BigDecimal.ZERO;
                }
            }
        }
        return BigDecimal.ZERO;
    }
}
