/*
 * Fetches one page of a store's e-coupons and reports it through a QueryStoreECouponTransObserver,
 * either on an AsyncTask or on the calling thread. Both paths post the same parameters with
 * RpcHelper.invokeRpc and parse the response with parseEcouponList. In both, a null response calls
 * onError, an unparseable one calls onFailed, and otherwise onSuccess gets the parsed page. In
 * async mode GetECouponsTask only fetches in the background, and parsing and callbacks happen in
 * onPostExecute on the main thread.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.ECouponSummary;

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
 * 1. 读取配置文件，获取查询门店电子券列表的接口URL <br/>
 * 2. 拼装查询门店电子券列表的请求参数<br/>
 * 3. 发送请求 <br/>
 * 4. 解析查询结果，返回给调用者 <br/>
 * 
 */
public class QueryStoreECouponTransaction {

    /**
     * Exactly one of these is called for each query.
     */
    public static interface QueryStoreECouponTransObserver {

        public void onSuccess(QueryStoreEcouponResult result);

        public void onError();

        public void onFailed();
    }

    /**
     * Store id and page number for one request; the page number is sent as a decimal string.
     */
    public static class QueryStoreECouponTransParam {

        private String mStoreId;
        private int mPageNo;

        public QueryStoreECouponTransParam(String storeId, int pageNo) {
            mStoreId = storeId;
            mPageNo = pageNo;
        }

        public String getStoreId() {

            return mStoreId;
        }

        public String getPageNoString() {
            return Integer.valueOf(mPageNo).toString();
        }
    }

    /**
     * One page of coupon summaries plus the server's total coupon count.
     */
    public static class QueryStoreEcouponResult {

        public List<ECouponSummary> ecouponSummaryList;

        /**
         * Taken from "totalCount" and covers all pages, so with 25 coupons and pages of 10 a
         * caller needs pages 1 to 3.
         */
        public int totalECouponNum;

        public QueryStoreEcouponResult(List<ECouponSummary> ecouponSummaryList, int totalECouponNum) {
            this.ecouponSummaryList = ecouponSummaryList;
            this.totalECouponNum = totalECouponNum;
        }
    }

    /**
     * Bundles what the background task needs, since AsyncTask takes a single parameter type.
     */
    private static class TaskParam {

        String url;
        List<NameValuePair> paramList;
        QueryStoreECouponTransObserver observer;

        TaskParam(
                String url,
                List<NameValuePair> paramList,
                QueryStoreECouponTransObserver observer) {

            this.url = url;
            this.paramList = paramList;
            this.observer = observer;

        }
    }

    /**
     * Carries the raw response and the observer from the background thread to onPostExecute.
     */
    private static class TaskResult {

        String resp;
        QueryStoreECouponTransObserver observer;

        TaskResult(String resp, QueryStoreECouponTransObserver observer) {

            this.resp = resp;
            this.observer = observer;
        }
    }

    /**
     * Every request asks for 10 coupons per page.
     */
    private static final String PAGE_SIZE = "10";

    /**
     * 在异步任务里执行请求，并在主线程解析结果
     * 
     */
    private static class GetECouponsTask extends
            AsyncTask<TaskParam, Void, TaskResult> {

        @Override
        protected TaskResult doInBackground(TaskParam... args) {

            // Only the network call runs off the main thread; the raw string is handed back
            // unparsed.
            final String result = RpcHelper.invokeRpc(args[0].url, args[0].paramList);
            return new TaskResult(result, args[0].observer);
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            // A null response means the request failed and gives onError; a parse failure below
            // gives onFailed.
            if (result.resp == null) {

                result.observer.onError();

            } else {

                // Parsing runs here on the main thread, so a very large page would be parsed on
                // the UI thread.
                final QueryStoreEcouponResult queryEcouponResult = parseEcouponList(result.resp);

                if (queryEcouponResult == null) {

                    result.observer.onFailed();

                } else {

                    result.observer.onSuccess(queryEcouponResult);

                }
            }

        }
    }

    /**
     * Component API
     * 
     * @param param param
     * @param observer observer
     * @param isAsync 是否在异步任务中执行
     */
    public static void queryStoreEcoupons(QueryStoreECouponTransParam param,
            QueryStoreECouponTransObserver observer, boolean isAsync) {

        final List<NameValuePair> paramList = generateParameters(param);

        // The sync branch blocks the caller for the whole request and calls the observer on the
        // caller's thread.
        if (isAsync) {

            final GetECouponsTask task = new GetECouponsTask();
            task.execute(new TaskParam(GlobalConfig.getStoreEcouponApiUrl(),
                    paramList, observer));

        } else {

            final String result = RpcHelper.invokeRpc(
                    GlobalConfig.getStoreEcouponApiUrl(), paramList);

            if (result == null) {
                observer.onError();
            } else {

                final QueryStoreEcouponResult queryEcouponResult = parseEcouponList(result);

                if (queryEcouponResult == null) {
                    observer.onFailed();
                } else {
                    observer.onSuccess(queryEcouponResult);
                }
            }
        }

    }

    /**
     * 解析post之后的返回信息，*
     * 
     * @param result
     * @return
     */
    private static QueryStoreEcouponResult parseEcouponList(String result) {

        // A missing "totalCount" or "list", or a non-object element, throws and drops the whole
        // page as null.
        try {

            JSONObject jsonObj = new JSONObject(result);
            int totalNum = jsonObj.getInt("totalCount");
            JSONArray jsonEcouponList = jsonObj.getJSONArray("list");
            int jsonNum = jsonEcouponList.length();
            List<ECouponSummary> ecouponsList = new ArrayList<ECouponSummary>();
            for (int i = 0; i < jsonNum; i++) {
                JSONObject jsonEcoupon = jsonEcouponList.getJSONObject(i);
                ecouponsList.add(ECouponSummary.createFromJson(jsonEcoupon));
            }
            return new QueryStoreEcouponResult(ecouponsList, totalNum);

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
    private static List<NameValuePair> generateParameters(QueryStoreECouponTransParam param) {

        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        // Page 3 of a store is sent as pageNo "3", pageSize "10" and storeId.
        paramList.add(new BasicNameValuePair("pageNo", param.getPageNoString()));
        paramList.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
        paramList.add(new BasicNameValuePair("storeId", param.getStoreId()));

        return paramList;
    }
}
