/*
 * Declares order and payment calls through annotations, each naming an API, a version and the
 * MTopParam key "data", with every argument bound to a parameter through its @Param key. All of
 * them except joinJuGroup are marked with login auth. The four createTrade overloads share one API
 * name and differ only in which optional keys they send.
 */
package com.taobao.mtop.api;

import com.taobao.cli.annotation.API;
import com.taobao.cli.annotation.MTopParam;
import com.taobao.cli.annotation.MtopLoginAuth;
import com.taobao.cli.annotation.Param;
import com.taobao.cli.annotation.Version;
import com.taobao.cli.vo.ApiResponse;

public interface OrderServiceApi {
	
	/**
	 * The last argument goes under the key tgKey; the trade calls accept any version through "*".
	 */
	@API(name="mtop.trade.queryTradeBuy")
	@MTopParam(key="data")
	@MtopLoginAuth(loginAuth=true)
	@Version("*")
	public ApiResponse queryTrade(@Param(key="sid")String sid, @Param(key="itemId")String itemId, @Param(key="quantity")String quantity, @Param(key="skuId")String skuId,@Param(key="tgKey")String tguanKey);
	
	/**
	 * Base order creation with only the item, quantity, SKU, mobile, jhsKey and helpPay keys.
	 */
	@API(name="mtop.trade.createTradeOrder")
	@MTopParam(key="data")
	@MtopLoginAuth(loginAuth=true)
	@Version("*")
	public ApiResponse createTrade(@Param(key="sid")String sid, @Param(key="itemId")String itemId, @Param(key="quantity")String quantity, @Param(key="skuId")String skuId, @Param(key="receiveMobile")String receiveMobile, @Param(key="jhsKey")String jhsKey, @Param(key="helpPay")String helpPay);
    /**
     * Same as the base overload plus a checkCode key.
     */
    @API(name="mtop.trade.createTradeOrder")
    @MTopParam(key="data")
    @MtopLoginAuth(loginAuth=true)
    @Version("*")
    public ApiResponse createTrade(@Param(key="sid")String sid, @Param(key="itemId")String itemId, @Param(key="quantity")String quantity, @Param(key="skuId")String skuId, @Param(key="receiveMobile")String receiveMobile, @Param(key="jhsKey")String jhsKey, @Param(key="helpPay")String helpPay,@Param(key="checkCode")String checkCode);
    /**
     * Same as the base overload plus item and shop promotion ids and a point value.
     */
    @API(name="mtop.trade.createTradeOrder")
    @MTopParam(key="data")
    @MtopLoginAuth(loginAuth=true)
    @Version("*")
    public ApiResponse createTrade(@Param(key="sid")String sid, @Param(key="itemId")String itemId, @Param(key="quantity")String quantity, @Param(key="skuId")String skuId, @Param(key="receiveMobile")String receiveMobile, @Param(key="jhsKey")String jhsKey, @Param(key="helpPay")String helpPay,@Param(key="umpItemPromId")String umpItemPromId,@Param(key="umpShopPromId")String umpShopPromId,@Param(key="point")String point);
    /**
     * Combines the promotion and point keys with checkCode, giving the widest set of keys.
     */
    @API(name="mtop.trade.createTradeOrder")
    @MTopParam(key="data")
    @MtopLoginAuth(loginAuth=true)
    @Version("*")
    public ApiResponse createTrade(@Param(key="sid")String sid, @Param(key="itemId")String itemId, @Param(key="quantity")String quantity, @Param(key="skuId")String skuId, @Param(key="receiveMobile")String receiveMobile, @Param(key="jhsKey")String jhsKey, @Param(key="helpPay")String helpPay,@Param(key="umpItemPromId")String umpItemPromId,@Param(key="umpShopPromId")String umpShopPromId,@Param(key="point")String point,@Param(key="checkCode")String checkCode);
    
	/**
	 * Requests payment for an existing order by orderId and payType, fixed at version 1.0.
	 */
	@API(name="mtop.order.doPay")
	@MTopParam(key="data")
	@MtopLoginAuth(loginAuth=true)
	@Version("1.0")
	public ApiResponse getPayUrl(@Param(key="sid")String sid,  @Param(key="orderId")String orderId, @Param(key="payType")String payType);
	
	
	/**
	 * The only call here without login auth, also fixed at version 1.0.
	 */
	@API(name="mtop.ju.group.join")
	@MTopParam(key="data")
	@Version("1.0")
	public ApiResponse joinJuGroup(@Param(key="sid")String sid,  @Param(key="itemId")String itemId);
	
	

}
