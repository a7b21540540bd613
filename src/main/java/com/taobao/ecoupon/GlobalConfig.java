/*
 * Static configuration that stores the application context set by init and builds server endpoint
 * URLs from string resources. Each endpoint getter joins an environment-specific base (a scheme
 * plus a host resource) with a path resource. It caches the result in its own static field and
 * returns the cached string afterwards. The environment is the constant APP_ENVIRONMENT, so every
 * switch takes the ONLINE branch. init must run before any getter that reads sContext, or that
 * getter throws NullPointerException.
 */
package com.taobao.ecoupon;

import android.content.Context;
import android.content.res.Resources;

public class GlobalConfig{
    public static final String APP_CODE_NAME = "quanquan";
    /**
     * Set only by init; read by every resource-based getter and by getContext, getApplication and
     * getResources.
     */
    private static Context sContext;

    /**
     * Selects the branch in every environment switch, so changing it moves all base URLs, the
     * share URL and the mtop URL together.
     */
    public static final AppEnvironment APP_ENVIRONMENT = AppEnvironment.ONLINE;
    private final static String HTTP_PROTOCOL  = "http://";
    private final static String HTTPS_PROTOCOL = "https://";
    /**
     * Returned as a string by getAppType.
     */
    private static final String ANDROID_QUAN_TYPE = "3";

    /**
     * Per-endpoint caches, where null means not yet built. They are never reset, so each URL
     * reflects the resources as they were at its first call.
     */
    private static String sLocationApiUrl;
    private static String sStoreApiUrl;
    private static String sStoreEcouponApiUrl;
    private static String sEcouponSearchApiUrl;
    private static String sQuerySkuListApiUrl;
    private static String sQueryUserInfoApiUrl;
    private static String sQueryOrderListApiUrl;
    private static String sQueryCodeListApiUrl;
    private static String sResendCodeApiUrl;
    private static String sGetAlipayTradeNoApiUrl;
    private static String sQueryOrderDetailApiUrl;
    private static String sQueryOrderPayStatusApiUrl;
    private static String sQueryECouponDetailApiUrl;
    private static String sQueryEcouponMoreStoreApiUrl;
    private static String sQueryCategorysApiUrl;

    private static String sUpdateCheckApiUrl;

    private static String sSendDeviceInfoApiUrl;
    private static String sSendPushTokenApiUrl;
    private static String sSearchStoreListApiUrl;
    private static String sQueryHotKeywordApiUrl;
    private static String sQueryStoreSuggestApiUrl;
    private static String sQueryOperateActivityApiUrl;
    private static String sCancelUserDeviceApiUrl;

    /**
     * Request code handed out by getLoginRID.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Page size for nearby shop lists, read through getNearbyShopPageSize.
     */
    private static final int sNearbyShopPageSize = 10;
    public static final boolean USERTRACK_TRACK_WORK = true;
    public static final int WAIT_SECONDS = 10;

    /**
     * Keeps the context for the life of the process. EcouponInitializer calls this only in the
     * main process, so in other processes the getters here find it null.
     */
    public static void init(Context context){
        sContext = context;
    }

    /**
     * Server environments, each mapped to its own base, share and mtop URL resources.
     */
    public enum AppEnvironment {
         ONLINE,PREVIEW,DAILY
    }

    public static String getLocationApiUrl() {
        if (sLocationApiUrl == null) {
            sLocationApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_location_url);
        }
        return sLocationApiUrl;
    }

    public static String getStoreSearchApiUrl() {
        if (sStoreApiUrl == null) {
            sStoreApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_store_search_url);
        }
        return sStoreApiUrl;
    }

    public static String getStoreEcouponApiUrl(){
        if (sStoreEcouponApiUrl == null) {
            sStoreEcouponApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_store_ecoupon_url);
        }
        return sStoreEcouponApiUrl;
    }

    public static String getEcouponSearchApiUrl(){
        if (sEcouponSearchApiUrl == null) {
            sEcouponSearchApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_ecoupon_search_url);
        }
        return sEcouponSearchApiUrl;
    }

    public static String getQueryECouponDetailApiUrl(){
        if (sQueryECouponDetailApiUrl == null) {
            sQueryECouponDetailApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_ecoupon_detail_url);
        }
        return sQueryECouponDetailApiUrl;
    }

    public static String getEcouponMoreStoreApiUrl(){
        if(sQueryEcouponMoreStoreApiUrl == null){
            sQueryEcouponMoreStoreApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_ecoupon_more_store_url);
        }
        return sQueryEcouponMoreStoreApiUrl;
    }

    public static String getSkuListApiUrl(){
        if(sQuerySkuListApiUrl == null){
            sQuerySkuListApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_ecoupon_sku_list_url);
        }
        return sQuerySkuListApiUrl;
    }

    public static String getQueryUserInfoApiUrl(){
        if(sQueryUserInfoApiUrl == null){
            sQueryUserInfoApiUrl = getBaseApiUrl() + sContext.getString(R.string.locallife_my_userinfo_url);
        }
        return sQueryUserInfoApiUrl;
    }

    public static String getQueryOrderListApiUrl(){
        if(sQueryOrderListApiUrl == null){
            sQueryOrderListApiUrl = getBaseApiUrl() +
                                            sContext.getString(R.string.locallife_order_list_url);
        }
        return sQueryOrderListApiUrl;
    }

    public static String getAlipayTradeNoApiUrl(){
        if(sGetAlipayTradeNoApiUrl == null){
            sGetAlipayTradeNoApiUrl = getBaseApiUrl() +
                                            sContext.getString(R.string.locallif_order_alipay_tradeid_url);
        }
        return sGetAlipayTradeNoApiUrl;
    }

    /**
     * Uses getHttpsBaseApiUrl, so this endpoint is https in every environment. Endpoints built
     * from getBaseApiUrl are plain http for PREVIEW and DAILY.
     */
    public static String getQueryCodeListApiUrl(){
        if(sQueryCodeListApiUrl == null){
            sQueryCodeListApiUrl = getHttpsBaseApiUrl() +
                                        sContext.getString(R.string.locallife_code_list_url);
        }
        return sQueryCodeListApiUrl;
    }

    /**
     * Also forced to https in every environment, like the code list URL.
     */
    public static String getResendCodeApiUrl(){
        if(sResendCodeApiUrl == null){
            sResendCodeApiUrl = getHttpsBaseApiUrl() +
                    sContext.getString(R.string.locallife_order_resend_code_url);
        }
        return sResendCodeApiUrl;
    }

    public static String getQueryOrderDetailApiUrl(){
        if(sQueryOrderDetailApiUrl == null){
            sQueryOrderDetailApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallif_order_detail_url);
        }
        return sQueryOrderDetailApiUrl;
    }


    public static String getQueryOrderPayStatusApiUrl(){
        if(sQueryOrderPayStatusApiUrl == null){
            sQueryOrderPayStatusApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_order_status_check_url);
        }
        return sQueryOrderPayStatusApiUrl;
    }

    public static String getQueryCategorysApiUrl(){
        if(sQueryCategorysApiUrl == null){
            sQueryCategorysApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_query_category_url);
        }
        return sQueryCategorysApiUrl;
    }

    public static String getUpdateCheckApiUrl(){
        if(sUpdateCheckApiUrl == null){
            sUpdateCheckApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_update_check_url);
        }
        return sUpdateCheckApiUrl;
    }

    public static String getSendDeviceInfoApiUrl(){
        if(sSendDeviceInfoApiUrl == null){
            sSendDeviceInfoApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_send_device_info_url);
        }
        return sSendDeviceInfoApiUrl;
    }

    public static String getSearchStoreListApiUrl(){
        if(sSearchStoreListApiUrl == null){
            sSearchStoreListApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_search_store_list_url);
        }
        return sSearchStoreListApiUrl;
    }
    public static String getSendPushTokenApiUrl(){
        if(sSendPushTokenApiUrl == null){
            sSendPushTokenApiUrl = getBaseApiUrl() +
                    sContext.getString(R.string.locallife_send_push_token_url);
        }
        return sSendPushTokenApiUrl;
    }

    /**
     * Named without the ApiUrl suffix, but built and cached the same way as the others.
     */
    public static String getQueryHotKeyword(){
        if(sQueryHotKeywordApiUrl == null){
            sQueryHotKeywordApiUrl= getBaseApiUrl() +
                    sContext.getString(R.string.locallife_query_hot_keyword_url);
        }
        return sQueryHotKeywordApiUrl;
    }

    public static String getCancelUserDeviceApiUrl(){
        if(sCancelUserDeviceApiUrl == null){
            sCancelUserDeviceApiUrl= getBaseApiUrl() +
                    sContext.getString(R.string.locallife_cancel_user_device_url);
        }
        return sCancelUserDeviceApiUrl;
    }

    public static String getStoreSuggestApiUrl(){
        if(sQueryStoreSuggestApiUrl == null){
            sQueryStoreSuggestApiUrl= getBaseApiUrl() +
                    sContext.getString(R.string.locallife_query_store_suggest_url);
        }
        return sQueryStoreSuggestApiUrl;
    }

    public static String getQueryOperateActivityApiUrl(){
        if(sQueryOperateActivityApiUrl == null){
            sQueryOperateActivityApiUrl= getBaseApiUrl() +
                    sContext.getString(R.string.locallife_query_operate_activity_url);
        }
        return sQueryOperateActivityApiUrl;
    }

    /**
     * Fixed file name that does not depend on the environment and is not cached.
     */
    public static String getAutoCompleteDictFileName(){
        return "autocomplete_file";
    }

    /**
     * Picks the H5 item page base for the current environment. The empty default survives only if
     * no case matches, which the switch over a non-null constant from this enum does not allow.
     */
    public static String getShareItemUrl(){
        String url = "";
        switch(APP_ENVIRONMENT){
            case ONLINE:
                url = sContext.getString(R.string.h5_ecoupon_item_base_online);
                break;
            case PREVIEW:
                url = sContext.getString(R.string.h5_ecoupon_item_base_preview);
                break;
            case DAILY:
                url = sContext.getString(R.string.h5_ecoupon_item_base_daily);
                break;
        }
        return url;
    }

    public static Context getContext(){
        return sContext;
    }

    /**
     * Null before init. Otherwise it casts the application context, which throws
     * ClassCastException if the application is not an ECouponApplication.
     */
    public static ECouponApplication getApplication() {
        return null == sContext ? null : (ECouponApplication)sContext.getApplicationContext();
    }

    /**
     * Throws NullPointerException before init.
     */
    public static Resources getResources(){
        return sContext.getResources();
    }

    public static int getLoginRID(){
        return REQUEST_LOGIN;
    }

    public static int getNearbyShopPageSize(){
        return sNearbyShopPageSize;
    }

    /**
     * Mtop base for the current environment, taken from the resources as is, with no scheme
     * prepended and no caching.
     */
    public static String getMtopApiUtl(){
        String url = "";
        switch(APP_ENVIRONMENT){
            case ONLINE:
                url = sContext.getString(R.string.mtop_online_base_url);
                break;
            case PREVIEW:
                url = sContext.getString(R.string.mtop_preview_base_url);
                break;
            case DAILY:
                url = sContext.getString(R.string.mtop_daily_base_url);
                break;
        }
        return url;
    }

    private static String getBaseApiUrl() {
        String url = "";
        switch (APP_ENVIRONMENT) {
        case ONLINE:
            url = HTTPS_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_online_base_url);
            break;
        case PREVIEW:
            url = HTTP_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_priview_base_url);
            break;
        case DAILY:
            url = HTTP_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_daily_base_url);
            break;
        }
        return url;
    }

    /**
     * Same hosts as getBaseApiUrl, but https for all three environments.
     */
    private static String getHttpsBaseApiUrl() {
        String url = "";
        switch (APP_ENVIRONMENT) {
            case ONLINE:
                url = HTTPS_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_online_base_url);
                break;
            case PREVIEW:
                url = HTTPS_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_priview_base_url);
                break;
            case DAILY:
                url = HTTPS_PROTOCOL + sContext.getString(R.string.locallife_ecoupon_daily_base_url);
                break;
        }
        return url;
    }

    /**
     * Constant value that depends on neither the environment nor the context.
     */
    public static String getAppType() {
        return ANDROID_QUAN_TYPE;
    }

}
