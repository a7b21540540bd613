/*
 * Asks the update-check API whether a newer client exists. It sends the client type and version as
 * form parameters and parses the detail object of the JSON reply into an UpdateHelper.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.UpdateHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckUpdateTransaction {

    public static UpdateHelper checkUpdate(String clientType, String clientVersion) {
        UpdateHelper helper = null;
        final List<NameValuePair> paramList = generateParameters(clientType, clientVersion);
        // rpc
        String resp = RpcHelper.invokeRpc(GlobalConfig.getUpdateCheckApiUrl(), paramList);
        if (resp != null) {
            try {
                JSONObject jsonObj = new JSONObject(resp);
                // Any failure, including a reply with no detail object or one that is not JSON, is
                // swallowed and leaves the result null. A null reply also returns null.
                helper = UpdateHelper.updateFromJson(jsonObj.getJSONObject("detail"));
            } catch (Exception e) {
            }
        }

        return helper;
    }

    /**
     * Builds the two parameters in a fixed order: clientType first, then clientVersion.
     */
    private static List<NameValuePair> generateParameters(String clientType, String clientVersion) {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("clientType", clientType));
        paramList.add(new BasicNameValuePair("clientVersion", clientVersion));
        return paramList;
    }
}
