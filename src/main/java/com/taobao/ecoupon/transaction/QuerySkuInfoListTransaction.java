/*
 * Fetches the SKU options of one item. querySkuInfoListTransaction builds the single "auctionId"
 * parameter, posts it through RpcHelper to the configured SKU-list endpoint and lets parseSkuList
 * read the title and "skuList" array out of the response's "detail" object. Any failure, whether
 * from the request or from parsing, yields null.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.SkuInfo;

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
 * 1. 读取配置文件，获取查询商品SKU列表的接口URL <br/>
 * 2. 拼装查询商品SKU列表的请求参数<br/>
 * 3. 发送请求 <br/>
 * 4. 解析查询结果，返回给调用者 <br/>
 * 
 */
public class QuerySkuInfoListTransaction {

    /**
     * Wraps the item id so the request parameters are built from one object.
     */
    public static class QuerySkuInfoListTransParam {

        private String mAuctionId;

        public QuerySkuInfoListTransParam(String auctionId) {
            mAuctionId = auctionId;
        }

        public String getAuctionId() {
            return mAuctionId;
        }
    }

    /**
     * SKU entries for the item plus its title as returned with them.
     */
    public static class QuerySkuInfoListResult {

        public List<SkuInfo> skuInfoList;

        /**
         * Comes from optString, so a missing title is "" and not null.
         */
        public String title;

        public QuerySkuInfoListResult(List<SkuInfo> skuInfoList, String title) {

            this.skuInfoList = skuInfoList;
            this.title = title;
        }
    }

    /**
     * Component API
     * 
     * @return
     */
    public static QuerySkuInfoListResult querySkuInfoList(QuerySkuInfoListTransParam param) {

        final List<NameValuePair> paramList = generateParameters(param);

        final String result = RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getSkuListApiUrl(), paramList, Double.NaN, Double.NaN);

         // A failed request returns null before any parsing is attempted.
         if (result == null) {
            return null;
         }

        return parseSkuList(result);
    }

    /**
     * 解析post之后的返回信息，
     * 
     * @param result
     * @return
     */
    private static QuerySkuInfoListResult parseSkuList(String result) {

        try {

            // A response without a "detail" object, or without a "skuList" array inside it, throws
            // and the whole result becomes null.
            final JSONObject jsonDetail = new JSONObject(result).getJSONObject("detail");

            String title = jsonDetail.optString("title");

            JSONArray jsonSkuInfoList = jsonDetail.getJSONArray("skuList");

            int jsonNum = jsonSkuInfoList.length();
            List<SkuInfo> skuInfoList = new ArrayList<SkuInfo>();
            // SKUs keep the server's order; an empty "skuList" gives an empty list, not null.
            for (int i = 0; i < jsonNum; i++) {
                skuInfoList.add(SkuInfo.createFromJson(jsonSkuInfoList.getJSONObject(i)));
            }

            return new QuerySkuInfoListResult(skuInfoList, title);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构造接口调用参数
     * 
     * @param param
     * @return
     */
    private static List<NameValuePair> generateParameters(QuerySkuInfoListTransParam param) {

        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("auctionId", param.getAuctionId()));

        return paramList;
    }
}
