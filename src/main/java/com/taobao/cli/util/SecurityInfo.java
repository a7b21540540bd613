package com.taobao.cli.util;

/**
 * The mtop client's credentials: the app key from Environment.init and the login ecode.
 */
public class SecurityInfo {

	private static final SecurityInfo sInstance = new SecurityInfo();

	private volatile String appKey;
	private volatile String ecode;

	private SecurityInfo() {
	}

	public static SecurityInfo getSecurityInfo() {
		return sInstance;
	}

	public String getAppKey() {
		return appKey;
	}

	void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * The session code from the last login; sent with every call that needs the login.
	 */
	public String getEcode() {
		return ecode;
	}

	public void setEcode(String ecode) {
		this.ecode = ecode;
	}
}
