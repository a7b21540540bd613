/*
 * Fetches one page of the user's orders filtered by status. queryOrderList turns a
 * QueryOderListTransParam into request parameters with a fixed page size, posts them through
 * RpcHelper and lets parseOrderList build a QueryOrderListResult. The call is synchronous and
 * gives null when the request fails or the response cannot be parsed.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.OrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 查询流程:
 * 
 * 1. 读取配置文件，获取查询订单列表的接口URL <br/>
 * 2. 拼装查询订单列表的请求参数<br/>
 * 3. 发送请求 <br/>
 * 4. 解析查询结果，返回给调用者 <br/>
 * 
 */
public class QueryOrderListTransaction {

    /**
     * Holds one page of orders together with the server's total count across all pages.
     */
    public static class QueryOrderListResult {

        public List<OrderInfo> orderInfoList;

        /**
         * Taken from "totalCount", independent of how many entries this page holds; with
         * totalCount 23 and pages of 10 a caller needs pages 1 to 3.
         */
        public int totalOrderCount;

        public QueryOrderListResult(List<OrderInfo> orderInfoList, int totalOrderCount) {
            this.orderInfoList = orderInfoList;
            this.totalOrderCount = totalOrderCount;
        }
    }

    /**
     * Keeps page number and status as ints and hands them out as decimal strings, the form the
     * request parameters need.
     */
    public static class QueryOderListTransParam {

        private int mPageNo;
        private int mStatus;

        public QueryOderListTransParam(int pageNo, int status) {
            mPageNo = pageNo;
            mStatus = status;
        }

        public String getPageNoString() {
            return Integer.valueOf(mPageNo).toString();
        }

        public String getStatusString() {
            return Integer.valueOf(mStatus).toString();
        }
    }

    /**
     * Every request asks for 10 orders per page; paging maths in callers depends on this value.
     */
    private static final String PAGE_SIZE = "10";

    /**
     * Component API
     * 
     * @param param
     * @return
     */
    public static QueryOrderListResult queryOrderList(QueryOderListTransParam param) {

        final List<NameValuePair> paramList = generateParameters(param);

        final String result = RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getQueryOrderListApiUrl(),
                paramList,
                Double.NaN, Double.NaN);

        if (result == null) {
            return null;
        }

        return parseOrderList(result);
    }

    /**
     * 解析post之后的返回信息，*
     * 
     * @param result
     * @return
     */
    private static QueryOrderListResult parseOrderList(String result) {

        // A missing "totalCount" or "list", or a non-object element in the list, throws
        // JSONException and the whole page is dropped as null rather than returned partly filled.
        try {

            JSONObject jsonObj = new JSONObject(result);
            int totalNum = jsonObj.getInt("totalCount");
            JSONArray jsonOrderList = jsonObj.getJSONArray("list");
            int jsonNum = jsonOrderList.length();
            List<OrderInfo> orderInfoList = new ArrayList<OrderInfo>();
            // Orders keep the server's order in the list; an empty "list" gives an empty list, not
            // null.
            for (int i = 0; i < jsonNum; i++) {
                orderInfoList.add(OrderInfo.createFromJson(jsonOrderList.getJSONObject(i)));
            }
            return new QueryOrderListResult(orderInfoList, totalNum);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构造接口调用参数
     * 
     * @param param 请求页码和订单状态
     * @return
     */
    private static List<NameValuePair> generateParameters(QueryOderListTransParam param) {

        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        // Page 2 with status 1 is sent as pageNo "2", pageSize "10", status "1".
        paramList.add(new BasicNameValuePair("pageNo", param.getPageNoString()));
        paramList.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
        paramList.add(new BasicNameValuePair("status", param.getStatusString()));

        return paramList;
    }
}
