/*
 * Collects a lazily built, process-wide record of device and app details: a fixed platform name,
 * the OS release, the model, the screen size, a fixed type marker, the app's version name and a
 * derived identifier. getDeviceInfo builds it once through generateDeviceInfo, which calls the
 * three private helpers, and then returns the cached instance on later calls. getTquid is also
 * public and can be called directly, bypassing the cache.
 */
package com.taobao.ecoupon.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.taobao.locallife.joybaselib.utils.DeviceId;
import com.taobao.locallife.joybaselib.utils.Digest;

public class DeviceInfo {

	private static final String SUFFIX = "agbipsknpswj";
	private static final int USED_DIGEST_LENGTH = 5;
	private String mDeviceType;
	private String mOsVersion;
	private String mModel;
	private String mResolution;
	private String mSType;
	private String mSVersion;
	private String mTquid;
	/**
	 * Stays null until a call with a non-null context succeeds; a null context returns null and
	 * leaves the next call to try again.
	 */
	private static DeviceInfo sDeviceInfo;

	public static DeviceInfo getDeviceInfo(Context context) {
		if (sDeviceInfo == null) {
			sDeviceInfo = generateDeviceInfo(context);
		}
		
		return sDeviceInfo;
	}

	public String getTquid() {
		return mTquid;
	}

	
	public String getDeviceType() {
		return mDeviceType;
	}

	
	public String getOsVersion() {
		return mOsVersion;
	}

	
	public String getModel() {
		return mModel;
	}

	
	public String getResolution() {
		return mResolution;
	}

	
	public String getSType() {
		return mSType;
	}

	
	public String getSVersion() {
		return mSVersion;
	}

	private static DeviceInfo generateDeviceInfo(Context context) {
		if (context == null) {
			return null;
		}

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.mDeviceType = "android";		
		deviceInfo.mOsVersion = Build.VERSION.RELEASE;
		deviceInfo.mModel = Build.MODEL;
		deviceInfo.mResolution = getDeviceResolution(context);
		deviceInfo.mSType = "1";
		deviceInfo.mSVersion = getPackageVersion(context);
		deviceInfo.mTquid = getTquid(context);

		return deviceInfo;
	}
	
	private static String getDeviceResolution(Context context) {
		DisplayMetrics display = context.getApplicationContext().getResources().getDisplayMetrics();
		// Formats width by height in pixels, so 1080 and 1920 give "1080x1920".
		return display == null ? null : String.valueOf(display.widthPixels) + "x" + String.valueOf(display.heightPixels);
	}
	
	private static String getPackageVersion(Context context) {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null when the package lookup throws, so mSVersion may be null.
		return version;
	}

	/**
	 * Appends the last five characters of the digest of the device id plus SUFFIX to the device id
	 * itself; a 32-character digest gives sIdx 27. Any exception, or a digest shorter than five
	 * characters, yields null.
	 */
	public static String getTquid(Context context) {
		try {
			String deviceId = DeviceId.getDeviceId(context);
			String md5 = Digest.digestMD5(deviceId + SUFFIX);

			if (TextUtils.isEmpty(md5) || md5.length() < USED_DIGEST_LENGTH) {
				return null;
			}

			int sIdx = md5.length() - USED_DIGEST_LENGTH;
			String digestPart = md5.substring(sIdx);

			return deviceId != null && digestPart != null ? deviceId
					+ digestPart : null;
		} catch (Exception e) {
			return null;
		}
	}
	
}
