/*
 * Fetches the payment status of one order and reports it through a
 * QueryOrderPayStatusTransObserver, either on an AsyncTask or on the calling thread. Both paths
 * build the same single "orderId" parameter and parse the response's "detail" object with
 * parseOrderStatus into a QueryOrderPayStatusResult. In async mode, GetPayStatusTask runs the
 * request and parsing in the background, calls beforePost there and then calls exactly one of
 * onError, onFailed or onSuccess on the main thread. In sync mode the same callbacks run directly
 * on the caller's thread, with no beforePost call.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryOrderPayStatusTransaction {

    /**
     * Callbacks for a pay-status query; which of them fire, and on what thread, depends on the
     * mode chosen in queryOrderPayStatus.
     */
    public static interface QueryOrderPayStatusTransObserver {

        /**
         * Called only in async mode, on the background thread, before the final callback; result
         * is null when the request failed or the response could not be parsed.
         */
        public void beforePost(QueryOrderPayStatusResult result);

        public void onError();

        public void onFailed();

        public void onSuccess(QueryOrderPayStatusResult result);
    }

    public static class QueryOrderPayStatusTransParam {

        private String mOrderId;

        public QueryOrderPayStatusTransParam(String orderId) {
            mOrderId = orderId;
        }

        public String getOrderId() {
            return mOrderId;
        }
    }

    /**
     * Immutable snapshot of the parsed "detail" fields; fee is kept as the string form of a
     * double.
     */
    public static class QueryOrderPayStatusResult {

        public QueryOrderPayStatusResult(String orderId, String actualPaidFee,
                String mobile, int buyAmount, int status, long availableTime) {

            this.orderId = orderId;
            this.actualPaidFee = actualPaidFee;
            this.mobile = mobile;
            this.buyAmount = buyAmount;
            this.status = status;
            this.availableTime = availableTime;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getActualPaidFee() {
            return actualPaidFee;
        }

        public String getMobile() {
            return mobile;
        }

        public int getBuyAmount() {
            return buyAmount;
        }

        public int getStatus() {
            return status;
        }

        public long getAvailableTime() {
            return availableTime;
        }

        private String orderId;
        private String actualPaidFee;
        private String mobile;
        private int buyAmount;
        private int status;
        private long availableTime;
    }

    /**
     * Bundles what the background task needs, since AsyncTask takes a single parameter type.
     */
    private static class TaskParam {

        String url;
        List<NameValuePair> paramList;
        QueryOrderPayStatusTransObserver observer;

        TaskParam(
                String url,
                List<NameValuePair> paramList,
                QueryOrderPayStatusTransObserver observer) {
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
        QueryOrderPayStatusTransObserver observer;

        TaskResult(String resp, QueryOrderPayStatusTransObserver observer) {

            this.resp = resp;
            this.observer = observer;
        }
    }

    private static class GetPayStatusTask extends AsyncTask<TaskParam, Void, TaskResult> {

        /**
         * Written in doInBackground and read in onPostExecute, so each task instance serves one
         * query; AsyncTask itself allows one execute per instance.
         */
        QueryOrderPayStatusResult payStatus;

        @Override
        protected TaskResult doInBackground(TaskParam... args) {

            final String result = RpcHelper.invokeRpcWithStatisticHeader(
                    args[0].url, args[0].paramList, Double.NaN, Double.NaN);

            // Parsing happens off the main thread here, so onPostExecute only has to pick a
            // callback.
            payStatus = result == null ? null : parseOrderStatus(result);
            // The observer receives the parsed status, possibly null, while still on the
            // background thread.
            args[0].observer.beforePost(payStatus);

            return new TaskResult(result, args[0].observer);
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            // A null raw response means the request itself failed and gives onError; a response
            // that fails to parse gives onFailed.
            if (result.resp == null) {
                result.observer.onError();
            } else if (payStatus == null) {
                result.observer.onFailed();
            } else {
                result.observer.onSuccess(payStatus);
            }
        }
    }

    /**
     * Defaults to async mode, so callbacks arrive on the main thread after the request completes.
     */
    public static void queryOrderPayStatus(QueryOrderPayStatusTransParam param,
            QueryOrderPayStatusTransObserver observer) {

        queryOrderPayStatus(param, observer, true);
    }

    /**
     * Component API
     * 
     * @param param
     * @param observer
     * @param isAsync 是否在异步任务中执行
     */
    public static void queryOrderPayStatus(QueryOrderPayStatusTransParam param,
            QueryOrderPayStatusTransObserver observer, boolean isAsync) {

        final List<NameValuePair> paramList = generateParameters(param);

        // The sync branch blocks the caller for the whole request, so it must not run on the main
        // thread.
        if (isAsync) {

            final GetPayStatusTask task = new GetPayStatusTask();
            task.execute(new TaskParam(GlobalConfig.getQueryOrderPayStatusApiUrl(),
                    paramList, observer));

        } else {

            // Uses invokeRpc rather than the statistic-header variant the async task uses.
            final String result = RpcHelper.invokeRpc(
                    GlobalConfig.getQueryOrderPayStatusApiUrl(), paramList);

            // In this branch a null response calls onFailed and an unparseable one calls onError.
            if (result == null) {
                observer.onFailed();
            } else {

                final QueryOrderPayStatusResult payStatus =
                        parseOrderStatus(result);

                if (payStatus == null) {
                    observer.onError();
                } else {
                    observer.onSuccess(payStatus);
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
    private static QueryOrderPayStatusResult parseOrderStatus(String result) {

        // getDouble, getString and getInt throw when "detail", "actualPaidFee", "mobile",
        // "buyamount" or "status" is missing, so any of these gaps makes the result null.
        try {

            final JSONObject jsonDetail = new JSONObject(result).getJSONObject("detail");

            // optString and optLong do not throw: a missing order id becomes "" and a missing
            // available time becomes 0.
            String orderId = jsonDetail.optString("bizOrderId");
            // The fee is formatted from a double, so 12.5 becomes "12.5" and a whole 12 becomes
            // "12.0".
            String actualPaidFee = String.valueOf(jsonDetail.getDouble("actualPaidFee"));
            String mobile = jsonDetail.getString("mobile");
            int amount = jsonDetail.getInt("buyamount");
            int status = jsonDetail.getInt("status");
            long availableTime = jsonDetail.optLong("availableTime");

            return new QueryOrderPayStatusResult(
                    orderId, actualPaidFee, mobile, amount, status, availableTime);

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
    private static List<NameValuePair> generateParameters(QueryOrderPayStatusTransParam param) {

        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("orderId", param.getOrderId()));

        return paramList;
    }
}
