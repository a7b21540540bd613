/*
 * Fetches a seller's rating summary through the seller-rate service, repeating the call until it
 * gets a non-null response or reaches RpcHelper.RETRY_LIMIT tries, then builds a SellerRate from
 * the whole response data. It gives null when no try succeeds, the data string is empty, or the
 * JSON cannot be parsed.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.model.SellerRate;
import com.taobao.mtop.api.impl.GetSellerRateServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class QuerySellerRateTransaction {

    public static SellerRate querySellerRate(String sellerId) {

        SellerRate queryResult = null;
        final GetSellerRateServiceImpl grs = new GetSellerRateServiceImpl();

        ApiResponse result = null;

        for (int i = 0; i < RpcHelper.RETRY_LIMIT; i++) {

            result = grs.getSellerRate(sellerId);
            if (result != null)
                break;
        }

        if (result != null) {

            String jsonStr = result.getData().toString();

            if (jsonStr == null || jsonStr.equals("")) {
                return null;
            }

            // A parse error leaves queryResult null, so it reaches the caller like a failed
            // request.
            try {

                JSONObject jsonObj = new JSONObject(jsonStr);
                queryResult = SellerRate.createFromJson(jsonObj);

            } catch (JSONException e) {
                // Ignore
            }

        }

        return queryResult;

    }

}
