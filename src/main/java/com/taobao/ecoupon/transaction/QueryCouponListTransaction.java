/*
 * Requests the codes of one order for the current session and turns the reply into CodeInfo
 * objects plus the server's total count. The call is synchronous and blocks the calling thread for
 * the whole request, and every kind of failure comes back as a null result.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.CodeInfo;
import com.taobao.ecoupon.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCouponListTransaction {
    
    /**
     * Returns null when there is no response, when totalCount or list is missing, or when any list
     * element is not a JSON object. Unlike the shop list, each CodeInfo.createFromJson result is
     * added without a null check.
     */
    public static QueryCouponListResult queryCodeListInfo(String orderId) {
        QueryCouponListResult result = null;
        List<NameValuePair> paramList = generateParameters(orderId,
                UserInfo.getSid());
        String resp = RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getQueryCodeListApiUrl(), paramList, Double.NaN,
                Double.NaN);
        if (resp == null) {
            result = null;
        } else {
            try {
                JSONObject json = new JSONObject(resp);
                int totalCount = json.getInt("totalCount");
                JSONArray codeJsonList = json.getJSONArray("list");
                int num = codeJsonList.length();
                List<CodeInfo> codeList = new ArrayList<CodeInfo>();
                for (int i = 0; i < num; i++) {
                    JSONObject listItem = codeJsonList.getJSONObject(i);
                    CodeInfo codeInfo = CodeInfo.createFromJson(listItem);
                    codeList.add(codeInfo);
                }
                result = new QueryCouponListResult(totalCount, codeList);
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }

    private static List<NameValuePair> generateParameters(String orderId,
            String sid) {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // sid is taken from UserInfo.getSid() as it stands, with no check that a user is logged
        // in.
        paramList.add(new BasicNameValuePair("sid", sid));
        paramList.add(new BasicNameValuePair("orderId", orderId));
        return paramList;
    }
    
    /**
     * totalCount is the server's figure and can differ from the size of codeList.
     */
    public static class QueryCouponListResult{
        public List<CodeInfo> codeList;
        public int totalCount;
        
        public QueryCouponListResult(int totalCount,
                List<CodeInfo> codeList) {
            this.codeList = codeList;
            this.totalCount = totalCount;
        }
    }
}
