package com.taobao.locallife.joybaselib.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 依次根据手机IMEI、本地Wifi MAC地址及android Id生成DeviceId，并保存到系统设置中
 */
public class DeviceId {
	
	private static final int MIN_ID_LENGTH = 10;
	private static String sDeviceId;

	
	/**
	 * Returns null for a null context. The first non-empty id is cached for the life of the
	 * process, so later calls skip the settings lookup. Threads asking at once wait, so they all
	 * get the one id that is generated.
	 */
	public static synchronized String getDeviceId(Context context) {
		if (context == null) {
			return null;
		}
		if (TextUtils.isEmpty(sDeviceId)) {
			sDeviceId = getDeviceIdFromSettings(context);
		}
		return sDeviceId;
	}
	
	private static String getDeviceIdFromSettings(Context context) {
		// Reading the shared system setting first keeps the id stable across restarts. A new id is
		// generated only while this key is empty.
		String id = Settings.System.getString(context.getContentResolver(), "taobao.joylab.svc.deviceid");
		if (TextUtils.isEmpty(id)) {
			id = generateDeviceId(context);
		}
		return id;
	}
	
	/**
	 * Ids under MIN_ID_LENGTH characters are treated like missing ones.
	 */
	private static boolean needRecalcDeviceId(String id) {
		return (TextUtils.isEmpty(id) || id.length() < MIN_ID_LENGTH);
	}

	/**
	 * The order of preference is IMEI, then Wi-Fi MAC, then Android id. The result is written back
	 * so the next read of the setting returns it.
	 */
	private static String generateDeviceId(Context context) {
        String deviceid = getIMEI(context);
        if (needRecalcDeviceId(deviceid)) {
            deviceid = getMacId(context);
        }
        // Newer releases answer every app with the same placeholder MAC, which counts as none.
        if (needRecalcDeviceId(deviceid) || "02:00:00:00:00:00".equals(deviceid)) {
            deviceid = getAndroidId(context);
        }
        Settings.System.putString(context.getContentResolver(), "taobao.joylab.svc.deviceid", deviceid);
        return deviceid;
    }
	
    // 一些设备上的 androidid 都是固定的，需要随机生成一个新的
    private static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // A fixed value shared by many devices is treated like an empty one.
        if (TextUtils.isEmpty(id) || id.equals("9774d56d682e549c") || id.length() < 15) {
            SecureRandom random = new SecureRandom();
            // This gives 64 random bits in hex without leading zeros. It is usually 16 characters,
            // and shorter when the top digits are zero.
            id = new BigInteger(64, random).toString(16);
        }
        return id;
    }

    private static String getMacId(Context context) {
    		String macId = null;
    		// Any failure reading the Wi-Fi info yields null, so the caller falls through to the
    		// Android id.
    		try {
           WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
           if(wifiManager != null) {
	           	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	           	if(wifiInfo != null) {
	           		macId = wifiInfo.getMacAddress();
	           	}
           }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return macId;
    }

    private static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getDeviceId();
    }
}
