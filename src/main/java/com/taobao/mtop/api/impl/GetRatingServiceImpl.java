/*
 * Forwards getRatings to MtopClient.invoke, which takes the API name, version and data keys from
 * GetRatingServiceApi's annotations.
 */
package com.taobao.mtop.api.impl;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.mtop.api.GetRatingServiceApi;

public class GetRatingServiceImpl implements GetRatingServiceApi {

	@Override
	public ApiResponse getRatings(String auctionNumId, String pageNo, String pageSize) {
		return MtopClient.invoke(GetRatingServiceApi.class, "getRatings", auctionNumId, pageNo, pageSize);
	}
}
