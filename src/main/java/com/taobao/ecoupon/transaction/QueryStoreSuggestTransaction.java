/*
 * Fetches store-name suggestions for a keyword and tags them with a caller-supplied sequence
 * number. queryStoreSuggestTransaction sends the keyword as "q", collects the response's "result"
 * array as strings and wraps them with the sequence. Callers pass their latest sequence to
 * getSuggest, which holds back results from older requests so a slow reply cannot replace newer
 * suggestions.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryStoreSuggestTransaction {

    /**
     * Suggestion list paired with the sequence number of the request that produced it.
     */
    public static class QueryStoreSuggestTransactionResult {

        private List<String> mSuggest;
        private int mSequence;

        public QueryStoreSuggestTransactionResult(List<String> suggest, int sequence) {
            mSuggest = suggest;
            mSequence = sequence;
        }

        // returns null when the given sequence is newer than this result's
        public List<String> getSuggest(int seq) {
            // A result made with sequence 3 gives null to getSuggest(4) and its list to
            // getSuggest(3) or getSuggest(2).
            if (seq > mSequence) {
                return null;
            } else {
                return mSuggest;
            }
        }
    }

    /**
     * Component API
     * 
     * @param keyWords
     *            keyword
     * @param sequence
     *            seq
     * @return
     */
    public static QueryStoreSuggestTransactionResult queryStoreSuggestTransaction(String keyWords,
            int sequence) {

        // The keyword is the only parameter sent.
        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("q", keyWords));

        final String result = RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getStoreSuggestApiUrl(), paramList, Double.NaN, Double.NaN);

        if (result == null) {
            return null;
        }

        QueryStoreSuggestTransactionResult res = null;

        try {

            // optJSONArray gives null when "result" is missing or is not an array, which leads to
            // a null result; malformed JSON throws and also leaves res null.
            JSONArray jsonArray = new JSONObject(result).optJSONArray("result");

            if (jsonArray == null) {

                res = null;

            } else {

                List<String> ret = new ArrayList<String>();

                int leng = jsonArray.length();

                for (int i = 0; i < leng; i++) {
                    // optString turns each element into a string without throwing, so mixed-type
                    // entries do not abort the list.
                    ret.add(jsonArray.optString(i));
                }

                // The sequence is stored unchanged so getSuggest can compare it with the caller's
                // latest one.
                res = new QueryStoreSuggestTransactionResult(ret, sequence);
            }

        } catch (JSONException e) {
            // Ignore
        }

        return res;
    }
}
