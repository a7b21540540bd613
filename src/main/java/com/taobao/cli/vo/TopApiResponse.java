/*
 * Fills an ApiResponse from JSON text through edcode, keeping the payload in its string form
 * rather than as a parsed object.
 */
package com.taobao.cli.vo;

import com.taobao.cli.util.TaoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopApiResponse implements ApiResponse {
	private static final String TAG = "TopApiResponse";
	
	private String api;
	private String v;
	private String data;
	private List<String> ret=new ArrayList();

	public String getApi() {
		return this.api;
	}

	public String getV() {
		return this.v;
	}

	public Object getData() {
		return this.data;
	}

	public List<String> getRet() {
		return this.ret;
	}

	/**
	 * Copies only the keys that are present, so absent ones keep their earlier values. Each call
	 * appends ret to the list, so parsing twice gives two entries. On malformed JSON it logs the
	 * error and returns this with whatever was set before the failure.
	 */
	public TopApiResponse edcode(String jsonSrc) {
		try {
			JSONObject json = new JSONObject(jsonSrc);
			if (json.has("api")) {
				this.api = json.getString("api");
			}	
			if (json.has("v")) {
				this.v = json.getString("v");
			}
			if (json.has("data")) {
				this.data = json.getString("data");
			}
			if (json.has("ret")) {
				this.ret.add(json.getString("ret"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TaoLog.Loge(TAG,""+e);
		}
		return this;
	}

	public String toString() {
		return "TopApiResponse [api=" + this.api + ", v=" + this.v + ", data="
				+ this.data + ", ret=" + this.ret + "]";
	}
}
