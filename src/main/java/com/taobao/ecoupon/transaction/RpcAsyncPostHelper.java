/*
 * Sends a form-encoded POST off the main thread and reports the outcome to an observer. invokeRPC
 * wraps the arguments, observer and URL in an AsyncParam and runs an RpcPostAsyncTask.
 * doInBackground performs the POST with a fresh client per call and packs the body with the
 * observer into an AsyncResult. onPostExecute then calls onSuccess with the body, or onFailed.
 * There is no retry, unlike RpcHelper's invoke methods.
 */
package com.taobao.ecoupon.transaction;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 功能描述[摘要]：post方式的异步请求
 */

public class RpcAsyncPostHelper {

	/*
	 * 设置连接超时
	 */
	private static int REQUEST_TIMEOUT = 15 * 1000;
	
	/**
	 * Socket read timeout in milliseconds (20 s); REQUEST_TIMEOUT bounds only the connect phase
	 * (15 s).
	 */
	private static int SO_TIMEOUT = 20 * 1000;
	
	public static void invokeRPC(List<NameValuePair> args , RpcAsyncPostObserver observer , String url){
		// AsyncTask.execute is a main-thread call, and onPostExecute, and so both observer
		// callbacks, run back on the main thread.
		new RpcPostAsyncTask().execute(new AsyncParam(args, observer,url));
	}
	
	private static HttpClient getHttpClient(){
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		return new DefaultHttpClient(httpParams);
	}
	
	/**
	 * Returns the body only for status 200. Any other status, and any exception (which is logged),
	 * leaves resp null.
	 */
	private static String doInvokeRPC(List<NameValuePair> args , RpcAsyncPostObserver observer,String url){
		String resp = null;
		try {
			HttpPost request = getHttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));
			HttpResponse response = getHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				resp = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	private static HttpPost getHttpPost(String url){
		return new HttpPost(url);
	}
	
	public interface RpcAsyncPostObserver{
		
		public void onFailed();
		
		public void onSuccess(String resp);
		
	}
	
	static class RpcPostAsyncTask extends AsyncTask<AsyncParam,Void,AsyncResult>{
		@Override
		protected AsyncResult doInBackground(AsyncParam... params) {
			
			AsyncParam param = params[0];
			String resp = doInvokeRPC(param.args, param.observer,param.url);
			return new AsyncResult(resp,param.observer);
		}
		
		@Override
		protected void onPostExecute(AsyncResult result) {
			super.onPostExecute(result);
			
			// A null resp covers both non-200 statuses and exceptions, so the observer cannot tell
			// them apart.
			if (result.resp == null) {
				result.observer.onFailed();
			} else {
				result.observer.onSuccess(result.resp);
			}
		}
		
	}
	
	static class AsyncParam{
		
		List<NameValuePair> args;
		
		RpcAsyncPostObserver observer;
		
		String url;
		
		public AsyncParam(List<NameValuePair> args , RpcAsyncPostObserver observer,String url) {
			super();
			this.args = args;
			this.observer = observer;
			this.url = url;
		}
	}
	
	static class AsyncResult{
		
		String resp;
		
		RpcAsyncPostObserver observer;

		public AsyncResult(String resp, RpcAsyncPostObserver observer) {
			super();
			this.resp = resp;
			this.observer = observer;
		}
	}

}
