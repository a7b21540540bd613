/*
 * Supplies the app key, secret and ttid for the running environment. getAppKey and getAppSecret
 * each choose one of three constant values according to GlobalConfig.APP_ENVIRONMENT. getTtid
 * builds a channel-based ttid once and caches it.
 */
package com.taobao.ecoupon.transaction.appkey;

import android.text.TextUtils;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.wireless.android.utils.Build;

public class AppKeyHolder {
    private static final String sOnlineAppKey = "YOUR_APP_KEY";
    private static final String sOnlineAppSecret = "YOUR_APP_SECRET";
    private static final String sPreviewAppKey = "YOUR_APP_KEY";
    private static final String sPreviewAppSecret = "YOUR_APP_SECRET";
    private static final String sDailyAppKey = "YOUR_DAILY_APP_KEY";
    private static final String sDailyAppSecret = "YOUR_DAILY_APP_SECRET";

    private static final String DEFAULT_TTID = "600351@quanquan_android_1.2.0";

    /**
     * Caches the ttid for later calls; an empty value means it has not been built yet.
     */
    private static String sTtid = "";

    public static String getAppKey() {
        String result = "";
        // An environment outside these three cases returns an empty string.
        switch (GlobalConfig.APP_ENVIRONMENT) {
            case ONLINE:
                result = sOnlineAppKey;
                break;
            case PREVIEW:
                result = sPreviewAppKey;
                break;
            case DAILY:
                result = sDailyAppKey;
                break;
        }
        return result;
    }

    public static String getAppSecret() {
        String result = "";
        switch (GlobalConfig.APP_ENVIRONMENT) {
            case ONLINE:
                result = sOnlineAppSecret;
                break;
            case PREVIEW:
                result = sPreviewAppSecret;
                break;
            case DAILY:
                result = sDailyAppSecret;
                break;
        }
        return result;
    }

    public static String getTtid() {
        if (TextUtils.isEmpty(sTtid) && !TextUtils.isEmpty(Build.CHANNEL_ID)) {
            sTtid = Build.CHANNEL_ID + "@quanquan_android_" + Build.CLIENT_VERSION;
        }
        // Falls back to DEFAULT_TTID when no channel id was available, so the value returned is
        // never empty.
        if (TextUtils.isEmpty(sTtid)) {
            sTtid = DEFAULT_TTID;
        }
        return sTtid;
    }
}
