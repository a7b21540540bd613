/*
 * Builds the query for one page of nearby shops, sends it through RpcHelper either on the calling
 * thread or in an AsyncTask, and reports the outcome to an observer. Both paths classify the reply
 * the same way: a null response means onError, a response that fails to parse means onFailed, and
 * otherwise onSuccess receives the parsed page and total. Parameters combine the request object
 * with category, distance and sort settings read from NearbyCategoryManager when the request is
 * built, so those settings must be in place before a call.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.utils.NearbyCategoryManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyShopListTransaction {
	
	/**
	 * Each request ends in exactly one of these calls; on the async path it comes from
	 * onPostExecute, and on the sync path from the caller's own thread.
	 */
	public interface NearbyShopListTransObserver{
		void onSuccess(ShopListResult result);
		void onFailed();
		void onError();
	}
	
	/**
	 * The constructor used decides which branch generateParameters takes: map mode is reachable
	 * only through the five-argument form, and a keyword only through the three-argument form, so
	 * the two-argument form always gives a category-based list query.
	 */
	public static class NearbyShopListTransParam{
		private int mPageNo;
		private int mPageSize;
		/*经纬度*/
		private double mUseX;
		private double mUseY;
		/*搜索关键字*/
		private String mKeyword;
		private boolean mIsMapMode;

		/**
		 * 构造函数
		 * @param pageNo 页号
		 * @param pageSize 列表大小
		 */
		public NearbyShopListTransParam(int pageNo, int pageSize)
		{
			mPageNo = pageNo;
			mPageSize = pageSize;
			// NaN marks that no position is known; the coordinates go to RpcHelper as separate
			// arguments and are never added as HTTP parameters.
			mUseX = Double.NaN;
			mUseY = Double.NaN;
		}
		
		/**
		 * 构造函数
		 * @param pageNo 页号
		 * @param pageSize 列表大小
		 * @param useX 经度
		 * @param useY 纬度
		 * @param isMapMode 是否地图模式
		 */
		public NearbyShopListTransParam(int pageNo, int pageSize, double useX, double useY, boolean isMapMode)
		{
			mPageNo = pageNo;
			mPageSize = pageSize;
			mUseX = useX;
			mUseY = useY;
			mIsMapMode = isMapMode;
		}
		
		/**
		 * 构造函数
		 * @param pageNo 页号
		 * @param pageSize 列表大小
		 * @param keyword 搜索关键字
		 */
		public NearbyShopListTransParam(int pageNo, int pageSize, String keyword)
		{
			mPageNo = pageNo;
			mPageSize = pageSize;
			mKeyword = keyword;
			mUseX = Double.NaN;
			mUseY = Double.NaN;
		}
		
		public String getPageNoString(){
			return Integer.valueOf(mPageNo).toString();
		}
		
		public int getPageSize(){
			return mPageSize;
		}
		
		public String getPageSizeString(){
			return Integer.valueOf(mPageSize).toString();
		}
		
		public String getKeyword(){
			return mKeyword;
		}
		
		public boolean isMapMode(){
			return mIsMapMode;
		}
	}
	
	/**
	 * totalShopNum is the server's totalCount and can exceed the size of shopInfoList, which holds
	 * one page minus any entries that could not be built.
	 */
	public static class ShopListResult
	{
		public List<ShopInfo> shopInfoList;
		public int totalShopNum;
		
		public ShopListResult(List<ShopInfo> list, int num)
		{
			shopInfoList = list;
			totalShopNum = num;
		}
	}
	
	/**
	 * Fixed radius used only in map mode; list mode sends the saved distance setting instead.
	 */
	private static final String	DISTANCE = "5000";
	
	/**
	 * 获取商户列表
	 * @param Param 查询参数
	 * @param observer 回调
	 * @param isAsync 是否异步执行
	 */
	public static void getNearbyShopList(NearbyShopListTransParam Param, NearbyShopListTransObserver observer, boolean isAsync){
		// The parameters are built on the caller's thread in both modes, so NearbyCategoryManager
		// settings are read before any background work starts.
		List<NameValuePair> paramList = generateParameters(Param);
		if(isAsync){
			new GetShopListTask().execute(new TaskParam(GlobalConfig.getSearchStoreListApiUrl(), paramList, observer, Param.mUseX, Param.mUseY));
		}else{	
			// Blocks the caller for the whole request before the observer is told.
			String resp = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getSearchStoreListApiUrl(), paramList,
					Param.mUseX, Param.mUseY);
			if(resp == null){
				observer.onError();
			}else{
				ShopListResult shopListResult = parseShopList(resp);
				if(shopListResult == null){
					observer.onFailed();
				}else{
					observer.onSuccess(shopListResult);
					}
				}
		}
	}
	
	/**
	 * 需要异步开启的参数
	 *
	 */
	private static class TaskParam{
		String url;
		List<NameValuePair> paramList;
		NearbyShopListTransObserver observer;
		double useX;
		double useY;
		
		TaskParam(String url, List<NameValuePair> paramList, NearbyShopListTransObserver observer, double useX, double useY){
			this.url = url;
			this.paramList = paramList;
			this.observer = observer;
			this.useX = useX;
			this.useY = useY;
		}
	}
	
	/**
	 * 需要异步返回的结果
	 *
	 */
	private static class TaskResult{
		String resp;
		NearbyShopListTransObserver observer;
		
		TaskResult(String resp, NearbyShopListTransObserver observer){
			this.resp = resp;
			this.observer = observer;
			}
	}
	
	/**
	 * 异步任务
	 */
	private static class GetShopListTask extends AsyncTask<TaskParam, Void, TaskResult>{

		/**
		 * Only args[0] is used; the request runs off the UI thread, while parsing is left to
		 * onPostExecute.
		 */
		@Override
		protected TaskResult doInBackground(TaskParam... args) {
			String resp = RpcHelper.invokeRpcWithStatisticHeader(args[0].url, args[0].paramList,
					args[0].useX, args[0].useY);
			return new TaskResult(resp, args[0].observer);
		}
		
		@Override
		protected void onPostExecute(TaskResult result){
			if(result.resp == null){
				result.observer.onError();
			}else{
				ShopListResult shopListResult = parseShopList(result.resp);
				if(shopListResult == null){
					result.observer.onFailed();
				}else{
					result.observer.onSuccess(shopListResult);
					}
				}
		}
	}
	
	/**
	 * 结果解析
	 */
	private static ShopListResult parseShopList(String resp){
		// Returns null when the body is not JSON, lacks an integer totalCount or a list array, or
		// has a list element that is not an object. Entries for which ShopInfo.createFromJson
		// returns null are dropped: a page of 10 with one such entry yields 9 shops and an
		// unchanged totalCount.
		ShopListResult result;
		try {
			JSONObject jsonObj = new JSONObject(resp);
			int totalNum = jsonObj.getInt("totalCount");
			JSONArray jsonShopList = jsonObj.getJSONArray("list");
			int jsonNum = jsonShopList.length();
			List<ShopInfo> shopInfoList = new ArrayList<ShopInfo>();
			for(int i = 0; i < jsonNum; i++){
				ShopInfo shopInfo = ShopInfo.createFromJson(jsonShopList.getJSONObject(i));
				if(shopInfo != null){
					shopInfoList.add(shopInfo);
				}
			}
			result = new ShopListResult(shopInfoList, totalNum);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 生成HTTP参数
	 */
	private static List<NameValuePair> generateParameters(NearbyShopListTransParam Param){
		// pageNo and pageSize always come first. Map mode then adds the map category, type=map and
		// the fixed distance. List mode with a keyword adds only keyword and type=list. List mode
		// with a null or empty keyword adds category, a distance or area value, sort and
		// type=list.
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("pageNo", Param.getPageNoString()));
		paramList.add(new BasicNameValuePair("pageSize", Param.getPageSizeString()));

		String category = null;
		if(Param.isMapMode())
		{
			category = NearbyCategoryManager.getMapCategorySetting();
			paramList.add(new BasicNameValuePair("category", category));
			paramList.add(new BasicNameValuePair("type", "map"));
			paramList.add(new BasicNameValuePair("distance", DISTANCE));
		}
		else
		{
			if(TextUtils.isEmpty(Param.mKeyword)){
				paramList.add(new BasicNameValuePair("category", NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.DIRECTORY)));
				
				try{
					int distance = Integer.valueOf(NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.DISTANCE));
				}catch(Exception e){
				}
				
				if(NearbyCategoryManager.isDistanceMode()){
					paramList.add(new BasicNameValuePair("distance", NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.DISTANCE)));
				}else{
					// The same DISTANCE setting is sent under one of three keys: distance in
					// distance mode, or else tradarea or area, depending on whether a trade area
					// is selected.
					paramList.add(new BasicNameValuePair((NearbyCategoryManager.isTradAreaSelected() ? "tradarea" : "area"), NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.DISTANCE)));
				}
				paramList.add(new BasicNameValuePair("sort", NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.SORT)));
			}else{
				paramList.add(new BasicNameValuePair("keyword", Param.mKeyword));
			}
			paramList.add(new BasicNameValuePair("type", "list"));
		}
		
		return paramList;
	}
}
