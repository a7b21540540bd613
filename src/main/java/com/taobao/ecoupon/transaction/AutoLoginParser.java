/*
 * Handles a login response. parseLoginResp searches the ret list for a piece that begins with
 * SUCCESS:: and only then passes the data payload to parseLoginSuccess. When the payload has an
 * ecode, parseLoginSuccess stores it in SecurityInfo, updates the supplied User's token and id,
 * and resets the global UserInfo and the statistics account.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.storage.UserStorage;
import com.taobao.statistic.TBS;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginParser {
	/**
	 * Returns false when the response is null or no ret piece carries the success prefix.
	 */
	public static boolean parseLoginResp(ApiResponse result, boolean isGetCheckCode, UserStorage.User user) {
		boolean success = false;
		if (result != null) {
			List<String> rets = result.getRet();
			for (String ret : rets) {
				if (ret == null) {
					continue;
				}
				String[] keys = ret.split(",");
				for (String key : keys) {
					if (getRetCode(key).startsWith("SUCCESS::")) {
						// Returns at the first success piece, so later ret entries are not
						// examined.
						return parseLoginSuccess(result.getData().toString(), user);
					}
				}				
			}
		}
		return success;
	}
	
	private static boolean parseLoginSuccess(String resp, UserStorage.User user) {
		boolean success = false;
		if (resp != null) {
        	try {
				JSONObject jsonObj = new JSONObject(resp);
				// Without an ecode the JSON is still treated as a success, but nothing is stored.
				if (jsonObj.has("ecode")) {
					String ecode = jsonObj.getString("ecode");
					SecurityInfo securityInfo = SecurityInfo.getSecurityInfo();
					securityInfo.setEcode(ecode);
					String sid = jsonObj.getString("sid");
					String userName = jsonObj.getString("nick");
					// optString returns an empty string for a missing key, so an absent token
					// keeps the token already held by the User.
					String token = jsonObj.optString("token");
					if (!"".equals(token)) {
						user.setToken(token);
					}

					// When the response has no userId, the User's existing id is reused for
					// UserInfo, which then gets null if the User has none.
					String userId = jsonObj.optString("userId");
					if ("".equals(userId)) {
						if (user.getUserId() != null) {
							userId = user.getUserId();
						}
					} else {
                        user.setUserId(userId);
                    }

					UserInfo.resetUserInfo(userName, userId, ecode, sid);
					TBS.updateUserAccount(userName);
				}
				// The ecode is stored before sid and nick are read, so if either is missing the
				// JSONException skips this line and the method returns false even though the ecode
				// was already saved.
				success = true;
			} catch (JSONException e) {
			}
        }
        return success;
	}
		
	private static String getRetCode(String str) {
		return str != null ? str.replaceAll("[\\[\\]\"]","") : null;
	}
}
