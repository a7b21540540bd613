/*
 * Checks that the app holds the network, Wi-Fi, internet and write-settings permissions that the
 * push code depends on, and logs the first one that is missing.
 */
package com.taobao.locallife.joybaselib.joyservices;

import android.content.Context;
import android.content.pm.PackageManager;

import com.taobao.locallife.joybaselib.constants.GlobalConfig;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

public class RequiredPermissions {
    private static String[] requiredPermissions = {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.INTERNET",
            "android.permission.WRITE_SETTINGS"};

    /**
     * Returns false at the first permission that is not granted, so only one missing permission is
     * logged. It returns true only when all four are granted, whether held by the calling process
     * or by this app.
     */
    public static boolean checkPermissions(Context context) {
        boolean isAllPermissionGranted = false;
        for (String permission : requiredPermissions) {

            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(permission)) {
                JoyPrint.e(GlobalConfig.TAG, "Permission " + permission + " isn't granted, please set it in the manifest file.");
                return isAllPermissionGranted;
            }
        }
        isAllPermissionGranted = true;
        return isAllPermissionGranted;
    }

}
