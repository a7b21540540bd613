package com.taobao.ecoupon.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class that used to check login status and get user info.
 */
public class UserInfo {
    /**
     * Null while nobody is logged in. All static access is synchronized on the class.
     */
    private static UserInfo sUserInfo;
    
    private String mUserName;
    private String mUserId;
    private String mECode;
    private String mSid;
    
    private String mPicUrl;
    private int mBuyerScore;
    
    /** The num of not pay order. */
    private int mNotPayCount;
    
    /** The num of available deal. */
    private int mAvailableCount;
    
    /**
     * The credit info that displayed as activity.
     */
    public static class Credit {
        /**
         * Gets the the credit title.
         * 
         * @return the title
         */
        public String getTitle() {
            return title;
        }
        
        /**
         * Gets the credit link.
         * 
         * @return the link
         */
        public String getLink() {
            return link;
        }
        
        /**
         * Gets the credit portrait image.
         * 
         * @return the portrait image url
         */
        public String getPicUrl() {
            return picUrl;
        }
        
        String title;
        String link;
        String picUrl;

        /**
         * Creates the {@code Credit} instance from JSON.
         * 
         * @param json the JSON
         * @return the credit info
         */
        public static Credit createFromJson(JSONObject json) {
            // optString gives "" for a missing key, so fields are never null.
            Credit credit = new Credit();
            credit.title = json.optString("title");
            credit.link = json.optString("link");
            credit.picUrl = json.optString("img");

            return credit;
        }
    }

    private Credit mCredit;

    public static synchronized void resetUserInfo(String userName, String userId, String eCode,
                    String sid) {
        sUserInfo = new UserInfo(userName, userId, eCode, sid);
    }

    /**
     * Returns true only when a "detail" object was parsed. It returns false without changes when
     * no user is stored or the JSON is null.
     */
    public static synchronized boolean updateFromJson(JSONObject json) {
        if (sUserInfo != null && json != null) {
            try {
                JSONObject jsonDetail = json.optJSONObject("detail");
                if (jsonDetail == null) {
                    // A response with no "detail" and a nonzero "error" drops the session id, so
                    // isValid becomes false.
                    int error = json.optInt("error");
                    if (error != 0 && sUserInfo != null) {
                        sUserInfo.mSid = null;
                    }
                } else {
                    sUserInfo.mBuyerScore = jsonDetail.optInt("buyerScore");
                    sUserInfo.mPicUrl = jsonDetail.optString("picUrl");
                    // These two keys are required. If either is missing, getInt throws and the
                    // method returns false. By then the buyer score and picture URL have already
                    // been overwritten.
                    sUserInfo.mNotPayCount = jsonDetail.getInt("notPaycount");
                    sUserInfo.mAvailableCount = jsonDetail.getInt("availableCount");

                    JSONObject jsonActivity = jsonDetail.optJSONObject("activity");
                    // Without an "activity" object, the previous credit is kept.
                    if (jsonActivity != null) {
                        sUserInfo.mCredit = Credit.createFromJson(jsonActivity);
                    }

                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }
    
    public static synchronized void clearUserInfo() {
        sUserInfo = null;
    }
    
    public static synchronized boolean isValid() {
        return sUserInfo != null && sUserInfo.isAllMemberValid();
    }
    
    public static synchronized String getUserName() {
        return sUserInfo != null ? sUserInfo.mUserName : null;
    }
    
    public static synchronized String getUserId() {
        return sUserInfo != null ? sUserInfo.mUserId : null;
    }

    public static synchronized String getECode() {
        return sUserInfo != null ? sUserInfo.mECode : null;
    }
    
    public static synchronized String getSid() {
        return sUserInfo != null ? sUserInfo.mSid : null;
    }
    
    public static synchronized String getPicUrl() {
        return sUserInfo != null ? sUserInfo.mPicUrl : null;
    }

    public static synchronized int getBuyerScore() {
        return sUserInfo != null ? sUserInfo.mBuyerScore : 0;
    }

    /**
     * Gets the num of not pay order.
     * 
     * @return the num of not pay order
     */
    public static synchronized int getNotPayCount() {
        return sUserInfo != null ? sUserInfo.mNotPayCount : 0;
    }

    /**
     * Gets the num of available deal.
     * 
     * @return the available amount
     */
    public static synchronized int getAvailableCount() {
        return sUserInfo != null ? sUserInfo.mAvailableCount : 0;
    }
    
    public static synchronized Credit getCredit() {
        return sUserInfo != null ? sUserInfo.mCredit : null;
    }

    private UserInfo(String userName, String userId, 
                    String eCode, String sid) {
        mUserName = userName;
        mUserId = userId;
        mSid = sid;
        mECode = eCode;
    }

    /**
     * Valid only when the user name, user id, ECode and session id are all non-null and non-empty.
     */
    private boolean isAllMemberValid() {
        return isStringValid(mUserName) && isStringValid(mUserId) && isStringValid(mECode) && isStringValid(mSid);
    }

    private boolean isStringValid(String str) {
        return str != null && !str.equals("");
    }
}
