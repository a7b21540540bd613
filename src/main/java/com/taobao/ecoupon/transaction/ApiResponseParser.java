/*
 * Reads error codes from the ret list of an API response. findErrCode splits each ret entry on
 * commas, strips brackets and quotes, and checks each piece for a given prefix. needRelogin runs
 * findErrCode over a fixed list of login-expiry markers. getErrorString turns the first ret entry
 * into text to show the user.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.cli.vo.ApiResponse;

import java.util.List;

public class ApiResponseParser {
    /**
     * Each entry is matched as a prefix of a ret piece, so "27" also matches a piece that begins
     * with "270".
     */
    private static final String[] NEED_LOGIN_STRINGS = new String[]{
            "27",
            "userNotLogin",
            "ERR_SID_INVALID",
            "SESSION过期",
            "ERRCODE_AUTH_REJECT",
            "对不起，您的登录信息可能已经过期，请重新登录"
    };

    public static boolean findErrCode(ApiResponse result, String errCode) {
        boolean found = false;
        if (result != null) {
            List<String> rets = result.getRet();
            for (String ret : rets) {
                if (ret == null) {
                    continue;
                }
                // For ret entry ["ERR_SID_INVALID::x","y"], the pieces after stripping are
                // ERR_SID_INVALID::x and y; the first begins with ERR_SID_INVALID, so the method
                // returns true.
                String[] keys = ret.split(",");
                for (String key : keys) {
                    if (getRetCode(key).startsWith(errCode)) {
                        return true;
                    }
                }
            }
        }
        return found;
    }

    public static boolean needRelogin(ApiResponse result) {
        boolean found = false;

        for (String errCode: NEED_LOGIN_STRINGS) {
            if (findErrCode(result, errCode)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * A null response, or one with no ret entries, gives the generic network-error message.
     */
    public static String getErrorString(ApiResponse result) {
        String retString;
        if(result == null || result.getRet() == null || result.getRet().size() == 0) {
            retString = "网络不给力，请稍侯重试";
        } else {
            String resp = result.getRet().get(0);
            String tempStr = getRetCode(resp);
            if (tempStr == null) {
                retString = "网络不给力，请稍侯重试";
            } else {
                // Removes ASCII letters, underscores, spaces, colons and commas, leaving text such
                // as Chinese characters and digits. For FAIL_BIZ::库存不足 the result is 库存不足, 4
                // characters, which is kept. For ERROR::ok nothing is left, so the fallback
                // message is used.
                retString = tempStr.replaceAll("[a-zA-Z_ :,]",""); //replace "Error_" string, colon
                if (retString == null || retString.length() < 3) {
                    retString = "网络不给力，请稍侯重试";
                }
            }
        }

        return retString;
    }

    /**
     * Removes square brackets and double quotes; null input gives null.
     */
    private static String getRetCode(String str) {
        return str != null ? str.replaceAll("[\\[\\]\"]", "") : null;
    }

}
