/*
 * Loads one page of ratings for an item through the rating service. queryProductDetailRatings
 * repeats the call until it gets a non-null response or reaches RpcHelper.RETRY_LIMIT tries, then
 * parses "totalPage" and "rateList" into a QueryProductDetailRatingResult. It gives null when
 * every try returns nothing or the data string is empty, and an empty list with 0 pages when the
 * JSON cannot be parsed.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.model.ProductEvaluate;
import com.taobao.mtop.api.impl.GetRatingServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryProductDetailRatingTransaction {

    /**
     * Sent as the page size and used as the starting list capacity.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * 获取商品评价列表，请求最多重试5次
     * 
     * @param auctionId
     * @param pageNo
     * @return
     */
    public static QueryProductDetailRatingResult queryProductDetailRatings(String auctionId,
            int pageNo) {
        final GetRatingServiceImpl grs = new GetRatingServiceImpl();

        ApiResponse result = null;

        // Only a null response triggers another try; a non-null response is kept even if its data
        // holds no ratings.
        for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {
            result = grs.getRatings(auctionId, Integer.valueOf(pageNo).toString(),
                    Integer.valueOf(PAGE_SIZE).toString());

            if (result != null)
                break;
        }

        if (result == null) {
            return null;
        } else {

            // The service's data object is turned into its string form and parsed again as JSON.
            String jsonResult = result.getData().toString();

            if (jsonResult == null || jsonResult.equals("")) {
                return null;
            }
            try {

                JSONObject jsonObj = new JSONObject(jsonResult);
                // totalPage is taken as reported; a page number above it is not checked here.
                int totalPages = jsonObj.getInt("totalPage");
                JSONArray jsonRateList = jsonObj.getJSONArray("rateList");

                int rateListCount = jsonRateList.length();
                List<ProductEvaluate> retList = new ArrayList<ProductEvaluate>(PAGE_SIZE);
                for (int i = 0; i < rateListCount; i++) {
                    JSONObject rateItem = jsonRateList.getJSONObject(i);
                    ProductEvaluate evaItem = ProductEvaluate.createFromJson(rateItem);
                    retList.add(evaItem);
                }
                return new QueryProductDetailRatingResult(retList, totalPages);
            } catch (JSONException e) {
                // A parse error returns an empty result with 0 pages instead of null, so callers
                // can stop paging without a null check.
                List<ProductEvaluate> retList = new ArrayList<ProductEvaluate>();
                return new QueryProductDetailRatingResult(retList, 0);
            }

        }
    }

    /**
     * One page of ratings plus the total page count the server reported.
     */
    public static class QueryProductDetailRatingResult {

        public List<ProductEvaluate> retList;

        public int totalRatingPages;

        public QueryProductDetailRatingResult(List<ProductEvaluate> retList, int totalRatingPages) {
            super();
            this.retList = retList;
            this.totalRatingPages = totalRatingPages;
        }
    }
}
