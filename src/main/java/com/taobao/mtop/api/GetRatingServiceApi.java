/*
 * Declares, through annotations, a GET call to the API mtop.wdetail.getItemRates, version 1.0, at
 * the given URL, using the MTopParam key "data". getRatings takes the item id, page number and
 * page size, each as a string parameter under its @Param key.
 */
package com.taobao.mtop.api;

import com.taobao.cli.annotation.API;
import com.taobao.cli.annotation.HttpMethodType;
import com.taobao.cli.annotation.MTopParam;
import com.taobao.cli.annotation.Param;
import com.taobao.cli.annotation.URL;
import com.taobao.cli.annotation.Version;
import com.taobao.cli.vo.ApiResponse;

public interface GetRatingServiceApi {
	@API(name="mtop.wdetail.getItemRates")
	@MTopParam(key="data")
	@Version("1.0")
	@HttpMethodType("GET")	
	@URL(link="http://api.mtop.example/rest/api3.do")
	ApiResponse getRatings(@Param(key="auctionNumId") String auctionNumId,@Param(key="pageNo") String pageNo,@Param(key="pageSize") String pageSize);
}
