/*
 * Fetches one coupon's detail, either for a product or for a product reached from an order,
 * synchronously or in an AsyncTask, and reports the result to an observer. Both entry points share
 * one parameter builder; the order variant appends orderId and parses with a rule that switches to
 * a snapshot type when auctionStatus is not 0. Replies are classified the same way everywhere: no
 * response gives onError, an unparsable one onFailed, and anything else onSuccess. The async task
 * parses in the background and keeps the parsed detail in a field that onPostExecute reads.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.ECouponDetailSnapshot;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.wireless.android.utils.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class QueryECouponDetailTransaction {
	
	/**
	 * beforePost is called only on the async path, on the UI thread, before any other callback.
	 * It receives null when parsing failed. The synchronous path never calls it.
	 */
	public interface QueryECouponDetailTransObserver {
		public void onSuccess(ECouponDetail ecouponDetail);

		public void onFailed();
		
		public void onError();
		
		public void beforePost(ECouponDetail ecouponDetail);

	}
	
	private static class TaskParam{
		String url;
		List<NameValuePair> paramList;
		QueryECouponDetailTransObserver observer;
		
		TaskParam(String url, List<NameValuePair> paramList, QueryECouponDetailTransObserver observer){
			this.url = url;
			this.paramList = paramList;
			this.observer = observer;
		}
	}
	
	private static class TaskResult{
		String resp;
		QueryECouponDetailTransObserver observer;
		
		TaskResult(String resp, QueryECouponDetailTransObserver observer){
			this.resp = resp;
			this.observer = observer;
			}
	}
	
	/**
	 * The three-argument constructor copies the product position into the user position, so both
	 * coordinate pairs sent in the request are then equal.
	 */
	public static class QueryECouponDetailTransParam{
		/*商品ID*/
		private String mAuctionId;
		/*商品地址经度*/
		private double mPosx;
		/*商品地址纬度*/
		private double mPosy;
		/*用户地址经度*/
		private double mUserPosx;
		/*用户地址纬度*/
		private double mUserPosy;
		
		/**
		 * 构造函数
		 * @param auctionId 商品ID
		 * @param posx 商品地址经度
		 * @param posy 商品地址纬度
		 */
		public QueryECouponDetailTransParam(String auctionId, double posx, double posy){
			mAuctionId = auctionId;
			mPosx = posx;
			mPosy = posy;
			mUserPosx = posx;
			mUserPosy = posy;
		}
		
		/**
		 * 构造函数
		 * @param auctionId 商品ID
		 * @param posx 商品地址经度
		 * @param posy 商品地址纬度
		 * @param uposx 用户地址经度
		 * @param uposy 用户地址纬度
		 */
		public QueryECouponDetailTransParam(String auctionId, double posx, double posy, double uposx, double uposy){
			mAuctionId = auctionId;
			mPosx = posx;
			mPosy = posy;
			mUserPosx = uposx;
			mUserPosy = uposy;
		}
		
		public String getAuctionId() {
			return mAuctionId;
		}
		public double getPosx() {
			return mPosx;
		}
		public double getPosy() {
			return mPosy;
		}
		public double getUserPosx() {
			return mUserPosx;
		}
		public double getUserPosy() {
			return mUserPosy;
		}
		
	}
	
	/**
	 * Coordinates travel here only as HTTP parameters; RpcHelper receives NaN for both position
	 * arguments on both paths.
	 */
	public static void queryEcouponDetail(QueryECouponDetailTransParam Param,
			QueryECouponDetailTransObserver observer, boolean isAsync) {
		
		List<NameValuePair> paramList = generateParameters(Param);
		
		if(isAsync){
			new GetECouponsTask().execute(new TaskParam[] { new TaskParam(GlobalConfig.getQueryECouponDetailApiUrl(), paramList, observer) });			
		}
		else{
			String resp = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getQueryECouponDetailApiUrl(),
					paramList, Double.NaN, Double.NaN);
			if(resp == null){
				observer.onError();
			}else{
				ECouponDetail ecouponDetail = parseEcouponDetail(resp);
				if(ecouponDetail == null){
					observer.onFailed();
				}else{
					observer.onSuccess(ecouponDetail);
				}
			}
		}
	}
	
	/*异步任务，在后台完成请求与解析*/
	private static class GetECouponsTask extends AsyncTask<TaskParam, Void, TaskResult>{

		/**
		 * Written in doInBackground and read in onPostExecute; an AsyncTask instance runs only
		 * once, so this field never carries a result over from an earlier request.
		 */
		ECouponDetail ecouponDetail;
		/**
		 * Must be set before execute, because doInBackground reads it to choose the order parser.
		 */
		boolean fromOrder = false;
		@Override
		protected TaskResult doInBackground(TaskParam... args) {
			String resp = RpcHelper.invokeRpcWithStatisticHeader(args[0].url, args[0].paramList, Double.NaN, Double.NaN);
			// With a null resp the parser returns null through its catch, and onPostExecute still
			// reports onError, because it tests resp before the parse result.
			if(fromOrder){
				ecouponDetail = parseEcouponDetailFromOrder(resp);
			}else{
				ecouponDetail = parseEcouponDetail(resp);
			}
			
			return new TaskResult(resp, args[0].observer);
		}
		
		@Override
		protected void onPostExecute(TaskResult result){
			// The observer builds views from the parse result, so it is told here, on the UI thread.
			result.observer.beforePost(ecouponDetail);
			if(result.resp == null){
				result.observer.onError();
			}else if(ecouponDetail == null){
				result.observer.onFailed();
			}else{
				result.observer.onSuccess(ecouponDetail);
			}
		}
	}

	/**
	 * Returns null when the body is not JSON, when detail is absent (optJSONObject gives null, the
	 * length call throws, and the catch returns null) or when detail is an empty object; otherwise
	 * it returns whatever ECouponDetail.createFromJson gives.
	 */
	private static ECouponDetail parseEcouponDetail(String resp){
		try {
			JSONObject jsonObj = new JSONObject(resp).optJSONObject("detail");
			if(jsonObj.length()>0){
				return ECouponDetail.createFromJson(jsonObj);
			}
			return null;			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * An auctionStatus of 0 builds an ECouponDetail and any other integer an
	 * ECouponDetailSnapshot, returned as ECouponDetail; a missing detail or auctionStatus ends in
	 * the catch and returns null.
	 */
	private static ECouponDetail parseEcouponDetailFromOrder(String resp){
		try {
			JSONObject jsonObj = new JSONObject(resp).optJSONObject("detail");
			boolean onsale = jsonObj.getInt("auctionStatus") == 0;
			if(onsale)
				return ECouponDetail.createFromJson(jsonObj);
			else
				return ECouponDetailSnapshot.createFromJson(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Coordinates are sent as Double.toString text, so 120.5 becomes "120.5" and NaN becomes
	 * "NaN". sid is added only when UserInfo.isValid() holds, and v is always the last entry of
	 * this list.
	 */
	private static List<NameValuePair> generateParameters(QueryECouponDetailTransParam Param){
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("auctionId", Param.getAuctionId()));
		paramList.add(new BasicNameValuePair("posx", Double.valueOf(Param.getPosx()).toString()));
		paramList.add(new BasicNameValuePair("posy", Double.valueOf(Param.getPosy()).toString()));
		paramList.add(new BasicNameValuePair("uposx", Double.valueOf(Param.getUserPosx()).toString()));
		paramList.add(new BasicNameValuePair("uposy", Double.valueOf(Param.getUserPosy()).toString()));
		if (UserInfo.isValid()){
			paramList.add(new BasicNameValuePair("sid", UserInfo.getSid()));
		}
		// 加入版本号
		paramList.add(new BasicNameValuePair("v", Build.CLIENT_VERSION));
		return paramList;
	}


	
	/**
	 * Same flow as queryEcouponDetail, but orderId is added to the request and both paths use the
	 * order parser.
	 */
	public static void queryEcouponDetailFromOrder(String orderId, QueryECouponDetailTransParam Param,
			QueryECouponDetailTransObserver observer, boolean isAsync) {
		
		List<NameValuePair> paramList = generateParameters(orderId, Param);

		if(isAsync){
			GetECouponsTask task =  new GetECouponsTask();
			task.fromOrder = true;
			task.execute(new TaskParam[] { new TaskParam(GlobalConfig.getQueryECouponDetailApiUrl(), paramList, observer) });
		}
		else{
			String resp = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getQueryECouponDetailApiUrl(),
					paramList, Double.NaN, Double.NaN);
			if(resp == null){
				observer.onError();
			}else{
				ECouponDetail ecouponDetail = parseEcouponDetailFromOrder(resp);
				if(ecouponDetail == null){
					observer.onFailed();
				}else{
					observer.onSuccess(ecouponDetail);
				}
			}
		}
	}
	
	/**
	 * The base list is built first and orderId appended, so orderId comes after v.
	 */
	private static List<NameValuePair> generateParameters(String orderId, QueryECouponDetailTransParam Param){
		List<NameValuePair> paramList = generateParameters(Param);
		paramList.add(new BasicNameValuePair("orderId", orderId));
		return paramList;
	}
}
