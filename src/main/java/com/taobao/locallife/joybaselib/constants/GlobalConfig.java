package com.taobao.locallife.joybaselib.constants;

/**
 * 
 * @desc 全局配置
 */
public class GlobalConfig {
    // 全局TAG
    public static String TAG = "JoyBaseLib";

    // 消息推送服务名称
    public final static String PUSH_SERVICE_NAME = "com.taobao.locallife.joybaselib.joyservices.PushService";

    // 消息推送服务端版本标识
    public final static int SERVICE_VERSION = 5;
}
