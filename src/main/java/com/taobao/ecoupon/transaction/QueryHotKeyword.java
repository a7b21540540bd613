/*
 * Fetches the hot search keywords, with no parameters and no position, and returns them as a list
 * of non-empty strings, or null.
 */
package com.taobao.ecoupon.transaction;

import android.text.TextUtils;

import com.taobao.ecoupon.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryHotKeyword {

	public static List<String> queryHotKeyword(){
		String resp = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getQueryHotKeyword(), null, Double.NaN, Double.NaN);
		return parseResp(resp);
	}
	
	/**
	 * Returns null for no response, for a body without a list array, or for an empty array.
	 * Otherwise empty entries are skipped, so ["a", "", "b"] gives [a, b], and an array holding
	 * only empty strings gives an empty list rather than null.
	 */
	private static List<String> parseResp(String resp){
		List<String> list;
		if(resp == null){
			list = null;
		}else{
			try {
				JSONArray jsonList = new JSONObject(resp).getJSONArray("list");
				int leng = jsonList.length();
				if(leng <= 0){
					list = null;
				}else{
					list = new ArrayList<String>(leng);
					for(int i = 0; i < leng; i++){
						String hotword = jsonList.optString(i);
						if(!TextUtils.isEmpty(hotword)){
							list.add(hotword);
						}
					}
				}
			} catch (Exception e) {
				list = null;
			}
		}
		return list;
	}
}
