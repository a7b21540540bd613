/*
 * Declares, through annotations, a GET call to the API mtop.shop.getWapShopInfo, version 1.0, at
 * the given URL, using the MTopParam key "data"; getSellerRate takes the seller id under the key
 * sellerId.
 */
package com.taobao.mtop.api;

import com.taobao.cli.annotation.API;
import com.taobao.cli.annotation.HttpMethodType;
import com.taobao.cli.annotation.MTopParam;
import com.taobao.cli.annotation.Param;
import com.taobao.cli.annotation.URL;
import com.taobao.cli.annotation.Version;
import com.taobao.cli.vo.ApiResponse;

public interface GetSellerRateServiceApi {
	@API(name="mtop.shop.getWapShopInfo")
	@MTopParam(key="data")
	@Version("1.0")
	@HttpMethodType("GET")	
	@URL(link="http://api.mtop.example/rest/api3.do")
	ApiResponse getSellerRate(@Param(key="sellerId") String sellerId);
}
