/*
 * Fetches the current operation activity for the banner slot: generateParams builds the single
 * request parameter, queryOperateActivity posts it through RpcHelper and turns the last element of
 * the response's "list" array into an OperateActivity. A null response, an empty list or any JSON
 * parse error all give null, so callers must read null as "no activity to show".
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.OperateActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryOperateActivity {

    public static OperateActivity queryOperateActivity() {

        final String url = GlobalConfig.getQueryOperateActivityApiUrl();
        final List<NameValuePair> paramList = generateParams();
        final String result = RpcHelper.invokeRpcWithStatisticHeader(url, paramList, Double.NaN,
                Double.NaN);

        if (result == null) {
            return null;
        }

        try {

            JSONObject jsonObj = new JSONObject(result);
            // getJSONArray throws when "list" is absent, so a response without it takes the catch
            // path and returns null rather than failing.
            JSONArray jsonActivities = jsonObj.getJSONArray("list");
            int activityNum = jsonActivities.length();
            if (activityNum <= 0) {
                return null;
            } else {
                // the last entry of the list is used
                return OperateActivity.createFromJson(jsonActivities.getJSONObject(activityNum - 1));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<NameValuePair> generateParams() {

        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        // The banner type is fixed, so every call asks for the same slot whatever screen calls it.
        paramList.add(new BasicNameValuePair("bannerType", "quan_android1"));

        return paramList;
    }
}
