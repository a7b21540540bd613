/*
 * Forwards each OrderServiceApi call to MtopClient.invoke with its arguments in declaration order,
 * so each argument gets the Param key of the matching interface parameter. The createTrade
 * overloads differ only in parameter count (7, 8, 10, 11), and that count is what invoke uses to
 * pick the annotated method, so another overload with an existing count would make the pick
 * unreliable.
 */
package com.taobao.mtop.api.impl;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.mtop.api.OrderServiceApi;

public class OrderServiceApiImpl implements OrderServiceApi {

	@Override
	public ApiResponse queryTrade(String sid, String itemId, String quantity, String skuId, String tguanKey) {
		// sid is passed like any other argument; whether it reaches data depends on the Param key
		// of that interface parameter.
		return MtopClient.invoke(OrderServiceApi.class, "queryTrade", sid, itemId, quantity, skuId, tguanKey);
	}

	@Override
	public ApiResponse createTrade(String sid, String itemId, String quantity, String skuId, String receiveMobile,
			String jhsKey, String helpPay) {
		return MtopClient.invoke(OrderServiceApi.class, "createTrade", sid, itemId, quantity, skuId, receiveMobile,
				jhsKey, helpPay);
	}

	@Override
	public ApiResponse createTrade(String sid, String itemId, String quantity, String skuId, String receiveMobile,
			String jhsKey, String helpPay, String checkCode) {
		return MtopClient.invoke(OrderServiceApi.class, "createTrade", sid, itemId, quantity, skuId, receiveMobile,
				jhsKey, helpPay, checkCode);
	}

	@Override
	public ApiResponse createTrade(String sid, String itemId, String quantity, String skuId, String receiveMobile,
			String jhsKey, String helpPay, String umpItemPromId, String umpShopPromId, String point) {
		// Ten arguments select the overload with umpItemPromId, umpShopPromId and point but no
		// checkCode.
		return MtopClient.invoke(OrderServiceApi.class, "createTrade", sid, itemId, quantity, skuId, receiveMobile,
				jhsKey, helpPay, umpItemPromId, umpShopPromId, point);
	}

	@Override
	public ApiResponse createTrade(String sid, String itemId, String quantity, String skuId, String receiveMobile,
			String jhsKey, String helpPay, String umpItemPromId, String umpShopPromId, String point, String checkCode) {
		return MtopClient.invoke(OrderServiceApi.class, "createTrade", sid, itemId, quantity, skuId, receiveMobile,
				jhsKey, helpPay, umpItemPromId, umpShopPromId, point, checkCode);
	}

	@Override
	public ApiResponse getPayUrl(String sid, String orderId, String payType) {
		return MtopClient.invoke(OrderServiceApi.class, "getPayUrl", sid, orderId, payType);
	}

	@Override
	public ApiResponse joinJuGroup(String sid, String itemId) {
		return MtopClient.invoke(OrderServiceApi.class, "joinJuGroup", sid, itemId);
	}
}
