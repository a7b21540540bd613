/*
 * Runs a paged e-coupon search against the search API URL from GlobalConfig and reports the
 * outcome to a caller-supplied observer. searchEcoupons turns the search parameters into form
 * pairs, then either posts them from a GetECouponsTask background thread or calls RpcHelper
 * directly on the caller's thread. Both paths end the same way: a null response calls onError, a
 * response that cannot be parsed as JSON calls onFailed, and a parsed response calls onSuccess
 * with a SearchEcouponResult. TaskParam and TaskResult carry the observer from the request through
 * to onPostExecute.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.ECouponSummary;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchECouponTransaction {
	/**
	 * Sent as the "pageSize" value on every request; it is kept as a string because it goes
	 * straight into a name-value pair.
	 */
	private static final String PAGE_SIZE = "10";

	private static class GetECouponsTask extends
			AsyncTask<TaskParam, Void, TaskResult> {

		@Override
		protected TaskResult doInBackground(TaskParam... args) {
			// Only the first TaskParam is used, so each task execution performs exactly one
			// search.
			String resp = RpcHelper.invokeRpc(args[0].url, args[0].paramList);
			return new TaskResult(resp, args[0].observer);
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// A null response from RpcHelper counts as a transport error and is reported apart
			// from a response that arrives but fails to parse.
			if (result.resp == null) {
				result.observer.onError();
			} else {
				SearchEcouponResult searchEcouponResult = parseEcouponList(result.resp);
				if (searchEcouponResult == null) {
					result.observer.onFailed();
				} else {
					result.observer.onSuccess(searchEcouponResult);
				}
			}
		}
	}

	private static class TaskParam {
		String url;
		List<NameValuePair> paramList;
		SearchECouponTransObserver observer;

		TaskParam(String url, List<NameValuePair> paramList,
				SearchECouponTransObserver observer) {
			this.url = url;
			this.paramList = paramList;
			this.observer = observer;
		}
	}

	private static class TaskResult {
		String resp;
		SearchECouponTransObserver observer;

		TaskResult(String resp, SearchECouponTransObserver observer) {
			this.resp = resp;
			this.observer = observer;
		}
	}

	public static class SearchEcouponResult {
		public List<ECouponSummary> ecouponSummaryList;
		public int totalECouponNum;

		public SearchEcouponResult(List<ECouponSummary> list, int num) {
			ecouponSummaryList = list;
			totalECouponNum = num;
		}
	}

	public interface SearchECouponTransObserver {
		void onSuccess(SearchEcouponResult result);

		void onFailed();

		void onError();
	}

	public static class SearchECouponTransParam {
		private String mCityId;
		private String mKeyword;
		private int mPageNo;
		private boolean mIsSortByDistance;

		public SearchECouponTransParam(String cityId, String keyword,
				int pageNo, boolean isSortByDistance) {
			mCityId = cityId;
			mKeyword = keyword;
			mPageNo = pageNo;
			mIsSortByDistance = isSortByDistance;
		}

		public String getCityId() {
			return mCityId;
		}

		public String getKeyword() {
			return mKeyword;
		}

		/**
		 * Formats the page number for the request, so a page number of 3 is sent as "3".
		 */
		public String getPageNoString() {
			return ((Integer) mPageNo).toString();
		}

		public boolean isSortByDistance() {
			return mIsSortByDistance;
		}
	}

	public static void searchEcoupons(SearchECouponTransParam param,
			SearchECouponTransObserver observer, boolean isAsync) {
		List<NameValuePair> paramList = generateParameters(param);
		// In the async path the observer is called from onPostExecute on the UI thread; otherwise
		// the network call blocks the calling thread and the observer runs on it.
		if (isAsync) {
			new GetECouponsTask().execute(new TaskParam(GlobalConfig
					.getEcouponSearchApiUrl(), paramList, observer));
		} else {
			String resp = RpcHelper.invokeRpc(
					GlobalConfig.getEcouponSearchApiUrl(), paramList);
			if (resp == null) {
				observer.onError();
			} else {
				SearchEcouponResult searchEcouponResult = parseEcouponList(resp);
				if (searchEcouponResult == null) {
					observer.onFailed();
				} else {
					observer.onSuccess(searchEcouponResult);
				}
			}
		}
	}

	/**
	 * Requires an int "totalCount" and an array "list"; a missing key or a malformed element
	 * throws JSONException and yields null. For {"totalCount":25,"list":[ten objects]}, the result
	 * holds ten summaries and a total of 25.
	 */
	private static SearchEcouponResult parseEcouponList(String resp) {
		SearchEcouponResult result = null;
		try {
			JSONObject jsonObj = new JSONObject(resp);
			// parse totalCount
			int totalNum = jsonObj.getInt("totalCount");
			JSONArray jsonEcouponList = jsonObj.getJSONArray("list");
			int jsonNum = jsonEcouponList.length();
			List<ECouponSummary> ecouponsList = new ArrayList<ECouponSummary>();
			for (int i = 0; i < jsonNum; ++i) {
				JSONObject jsonEcoupon = jsonEcouponList.getJSONObject(i);
				ecouponsList.add(ECouponSummary.createFromJson(jsonEcoupon));
			}
			result = new SearchEcouponResult(ecouponsList, totalNum);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Builds the form pairs in the order searchKey, pageNo, pageSize, city, passing keyword and
	 * city through unchanged.
	 */
	private static List<NameValuePair> generateParameters(
			SearchECouponTransParam param) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("searchKey", param.getKeyword()));
		paramList.add(new BasicNameValuePair("pageNo", param.getPageNoString()));
		paramList.add(new BasicNameValuePair("pageSize", PAGE_SIZE));
		paramList.add(new BasicNameValuePair("city", param.getCityId()));
		return paramList;
	}
}
