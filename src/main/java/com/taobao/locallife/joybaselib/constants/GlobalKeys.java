package com.taobao.locallife.joybaselib.constants;

/**
 * 
 * @desc 全局Key
 */
public class GlobalKeys {
    // service包名
    public static final String SERVICE_PACKAGE_NAME = "taobao.joylab.svc.packagename";

    // service package的版本号
    public static final String SERVICE_PACKAGE_VERSION = "taobao.joylab.svc.version";

    // 设备id
    public static final String DEVICE_ID_KEY = "taobao.joylab.svc.deviceid";

}
