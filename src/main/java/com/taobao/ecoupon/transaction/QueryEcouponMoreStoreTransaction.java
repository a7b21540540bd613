/*
 * Fetches one page of the stores linked to a product and parses them into StoreDetail objects plus
 * the server's total count. The HTTP parameters hold the product ID, the page number and a fixed
 * page size, while the product position reaches RpcHelper as separate arguments. The call blocks,
 * and every failure comes back as a null result rather than through callbacks.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.StoreDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryEcouponMoreStoreTransaction {

	/**
	 * The four-argument constructor copies the product position into the user position fields.
	 */
	public static class QueryEcouponMoreStoreTransParam{
		
		/*商品ID*/
		private String mAuctionId;
		/*页号*/
		private int mPageNo;
		/*组建经纬度*/
		private double mPosX;
		private double mPosY;
		/*用户经纬度*/
		private double mUserPosX;
		private double mUserPosY;
		
		/**
		 * 构造函数
		 * @param auctionId 商品ID
		 * @param pageNo 页号
		 * @param posX 组建经度
		 * @param posY 组建纬度
		 */
		public QueryEcouponMoreStoreTransParam( String auctionId, int pageNo, double posX, double posY){
			mAuctionId = auctionId;
			mPageNo = pageNo;
			mPosX = posX;
			mPosY = posY;
			mUserPosX = posX;
			mUserPosY = posY;
		}
		
		/**
		 * 构造函数
		 * @param auctionId 商品ID
		 * @param pageNo 页号
		 * @param posX 组建经度
		 * @param posY 组建纬度
		 * @param uposX 用户经度
		 * @param uposY 用户纬度
		 */
		public QueryEcouponMoreStoreTransParam( String auctionId, int pageNo, double posX, double posY, double uposX, double uposY){
			mAuctionId = auctionId;
			mPageNo = pageNo;
			mPosX = posX;
			mPosY = posY;
			mUserPosX = uposX;
			mUserPosY = uposY;
		}
		
		public String getAuctionId() {
			return mAuctionId;
		}

		public String getPageNoString() {
			return Integer.valueOf(mPageNo).toString();
		}

		public String getPosX() {
			return Double.valueOf(mPosX).toString();
		}

		public String getPosY() {
			return Double.valueOf(mPosY).toString();
		}

		public String getUserPosX() {
			return Double.valueOf(mUserPosX).toString();
		}

		public String getUserPosY() {
			return Double.valueOf(mUserPosY).toString();
		}
	}
	
	public static class QueryEcouponMoreStoreResult
	{
		public List<StoreDetail> storeDetailList;
		public int totalStoreCount;
		
		public QueryEcouponMoreStoreResult(List<StoreDetail> list, int num)
		{
			storeDetailList = list;
			totalStoreCount = num;
		}
	}
	
	/**
	 * Every request asks for 10 stores per page; callers have no way to change it.
	 */
	private static final String	PAGE_SIZE = "10";
	
	/**
	 * 根据pos和页号获取商品的店铺列表
	 * @param Param 查询参数
	 * @return 查询结果
	 */
	public static QueryEcouponMoreStoreResult queryEcouponMoreStores(QueryEcouponMoreStoreTransParam Param){
		
		// Returns null both when there is no response and when parsing fails, so callers cannot
		// tell those two cases apart.
		List<NameValuePair> paramList = generateParameters(Param);

		// The product coordinates are passed as the position arguments of RpcHelper rather than as
		// HTTP parameters.
		String resp = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getEcouponMoreStoreApiUrl(), paramList,
						Param.mPosX, Param.mPosY);
		QueryEcouponMoreStoreResult queryEcouponMoreStoreResult;
		if(resp == null){
			queryEcouponMoreStoreResult = null;
		}else{
			queryEcouponMoreStoreResult = parseEcouponList(resp);
			if(queryEcouponMoreStoreResult == null){
				queryEcouponMoreStoreResult = null;
			}
		}
		return queryEcouponMoreStoreResult;
	}
	
	/**
	 * Needs an integer totalCount and a list array; a missing key or a list element that is not an
	 * object discards the whole page and returns null. Each StoreDetail.createFromJson result is
	 * added without a null check.
	 */
	private static QueryEcouponMoreStoreResult parseEcouponList(String resp){
		QueryEcouponMoreStoreResult result;
		try {
			JSONObject jsonObj = new JSONObject(resp);
			int totalNum = jsonObj.getInt("totalCount");
			JSONArray jsonShopList = jsonObj.getJSONArray("list");
			int jsonNum = jsonShopList.length();
			List<StoreDetail> storeList = new ArrayList<StoreDetail>();
			for(int i = 0; i < jsonNum; i++){
				StoreDetail storeDetail =  StoreDetail
						.createFromJson(jsonShopList.getJSONObject(i));
				storeList.add(storeDetail);
			}
			result = new QueryEcouponMoreStoreResult(storeList, totalNum);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	private static List<NameValuePair> generateParameters(QueryEcouponMoreStoreTransParam Param){
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("auctionId", Param.getAuctionId()));
		paramList.add(new BasicNameValuePair("pageNo", Param.getPageNoString()));
		paramList.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
		return paramList;
	}
}
