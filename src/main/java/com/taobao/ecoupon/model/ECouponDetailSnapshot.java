/*
 * Subclass carrying a snapshot string together with the title and availability dates parsed from
 * JSON. Its createFromJson hides the parent's version and fills only those four fields, so every
 * other inherited value stays at its default; mDiscount of 0, for instance, makes getDiscount
 * return "".
 */
package com.taobao.ecoupon.model;

import org.json.JSONObject;

public class ECouponDetailSnapshot extends ECouponDetail {
    private static final long serialVersionUID = -4011645530708074715L;
    private String mSnapshot;

    public String getSnapshot() {
        return mSnapshot;
    }

    public static ECouponDetailSnapshot createFromJson(JSONObject json) {

        ECouponDetailSnapshot couponDetailSnapshot = null;
        if (json != null) {
            couponDetailSnapshot = new ECouponDetailSnapshot();
            couponDetailSnapshot.mSnapshot = json.optString("snapshot");
            couponDetailSnapshot.setTitle(json.optString("title"));
            couponDetailSnapshot.setAvailableBeginDate(json
                    .optLong("availableBeginDate"));
            couponDetailSnapshot.setAvailableEndDate(json
                    .optLong("availableEndDate"));
        }
        return couponDetailSnapshot;
    }

}
