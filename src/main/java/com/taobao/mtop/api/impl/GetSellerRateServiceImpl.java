/*
 * Forwards getSellerRate to MtopClient.invoke, which builds the request from
 * GetSellerRateServiceApi's annotations; IO or JSON failure gives null.
 */
package com.taobao.mtop.api.impl;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.mtop.api.GetSellerRateServiceApi;

public class GetSellerRateServiceImpl implements GetSellerRateServiceApi {

	@Override
	public ApiResponse getSellerRate(String sellerId) {
		return MtopClient.invoke(GetSellerRateServiceApi.class, "getSellerRate", sellerId);
	}
}
