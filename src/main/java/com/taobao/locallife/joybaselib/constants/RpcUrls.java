/*
 * Builds the push API URLs from a root, an endpoint and an operation. A static flag chooses
 * between the daily root and the default root, and setDailyEnvironment changes it for every later
 * call.
 */
package com.taobao.locallife.joybaselib.constants;

import android.text.TextUtils;

/**
 * 
 * @desc RPC请求链接
 */
public class RpcUrls {
    // The push server: here the stand-in server (stubs/server), as in the app's urls.xml.
    private static final String HOST_URL = "http://localhost:18080/";
    private static final String ROOT_URL = HOST_URL + "api/v1/";
    private static final String ROOT_URL_DAILY = "http://push-daily.example/api/v1/";
    private static final String PUSH_ENDPOINT = "push";
    private static final String REGISTER_OPERATION = "register";
    private static final String PULL_OPERATION = "pull";
    private static boolean sIsDaily = false;

    // 拼接push register的api接口
    public static String getPushRegisterApiUrl() {
        // With the flag off, this gives ROOT_URL followed by "push/register".
        return getUrl(sIsDaily ? ROOT_URL_DAILY : ROOT_URL, PUSH_ENDPOINT, REGISTER_OPERATION);
    }

    // 拼接push pull的api接口
    public static String getPushPullApiUrl() {
        return getUrl(sIsDaily ? ROOT_URL_DAILY : ROOT_URL, PUSH_ENDPOINT, PULL_OPERATION);
    }

    // 消息推送状态展示页面
    public static String getPushStatusUrl() {
        // Always built from HOST_URL, so the daily flag does not affect the status page.
        return HOST_URL + "push_status.html";
    }

    /**
     * 拼接获取完整的api url，任一参数为空时返回null
     */
    private static String getUrl(String rootUrl, String endPoint, String operation) {
        // Returns null if any part is null or empty; otherwise the parts are joined as root +
        // endpoint + "/" + operation.
        if (!TextUtils.isEmpty(rootUrl) && !TextUtils.isEmpty(endPoint)
                && !TextUtils.isEmpty(operation)) {
            return new StringBuilder(rootUrl).append(endPoint).append("/").append(operation)
                    .toString();
        }
        return null;
    }

    /**
     * 设置环境
     */
    public static void setDailyEnvironment(boolean isDaily) {
        // Static and shared by every caller, so it also changes URLs that are built afterwards
        // elsewhere.
        sIsDaily = isDaily;
    }
}
