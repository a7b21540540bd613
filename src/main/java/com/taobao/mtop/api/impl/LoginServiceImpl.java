package com.taobao.mtop.api.impl;

import com.taobao.cli.vo.ApiResponse;

/**
 * The login calls. They have no annotated interface, so each call names its API, version and data
 * keys itself. topToken is always passed as null by the callers and so is never sent.
 */
public class LoginServiceImpl {

	private static final String VERSION = "1.0";

	/**
	 * Data on success: {"pubKey", "token"} for encrypting the password of the following loginV2.
	 */
	public ApiResponse getAppToken(String username) {
		return MtopClient.call("mtop.user.getAppToken", VERSION, new String[] { "username" }, username);
	}

	/**
	 * password is the RSA-encrypted password (RSAUtil) and token the one from getAppToken.
	 */
	public ApiResponse loginV2(String username, String password, String token, String topToken, String appKey,
			String t) {
		return MtopClient.call("mtop.user.loginV2", VERSION,
				new String[] { "username", "password", "token", "topToken", "appKey", "t" },
				username, password, token, topToken, appKey, t);
	}

	public ApiResponse loginV2(String username, String password, String token, String topToken, String appKey,
			String checkCode, String checkCodeId, String t) {
		return MtopClient.call("mtop.user.loginV2", VERSION,
				new String[] { "username", "password", "token", "topToken", "appKey", "checkCode", "checkCodeId", "t" },
				username, password, token, topToken, appKey, checkCode, checkCodeId, t);
	}

	/**
	 * Logs in again with the token saved from the last login.
	 */
	public ApiResponse autoLogin(String token, String topToken, String appKey, String t) {
		return MtopClient.call("mtop.user.autoLogin", VERSION, new String[] { "token", "topToken", "appKey", "t" },
				token, topToken, appKey, t);
	}
}
